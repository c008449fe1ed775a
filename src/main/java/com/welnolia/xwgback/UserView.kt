/*
 * Builds the subscription screen in Compose: a top bar, a card with the subscription list, an
 * expiry row or a Google Play link, share and feedback links, and a footer text. It reads subs,
 * subEndTime, subProductID, launchWxPay and callingWxPay from MainViewModel, so changes to those
 * state values redraw the screen. The WeChat payment runs from composition: when callingWxPay is
 * true, the value of launchWxPay goes to MainActivity.launchWxPay and the flag is cleared. The top
 * bar actions, the list and the share click all share one coroutine scope.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.welnolia.xwgback.login.AnnotatedClickableText

@Composable
fun UserView(navCtl: NavHostController, mc: MainActivity, vm: MainViewModel) {
    // This scope is tied to UserView's place in composition, so coroutines started from the top
    // bar, the list or the share click are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                backgroundColor = MaterialTheme.colors.background,
                contentColor = MaterialTheme.colors.primaryVariant,
                elevation = 0.dp
            ) { UserViewTopAppBarActions(scope, vm, navCtl, mc)}
        },
        content = {
            val payingIndex = remember { mutableStateOf(-1) }
            val wxPayRes = vm.launchWxPay.value
            if (vm.callingWxPay) {
                // Clear the flag before launching so that the next recomposition does not start
                // the same WeChat payment again; payingIndex also goes back to -1, its idle
                // value.
                vm.callingWxPay = false
                payingIndex.value = -1
                // wxPayRes is read on every composition but is only passed on here, while
                // callingWxPay was true at the start of this pass.
                mc.launchWxPay(wxPayRes)
            }
            val subs = vm.subs.value
            Column(
                modifier = Modifier.fillMaxSize().padding(2.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The outer column uses SpaceBetween, so this inner column stays at the top and
                // the footer text below it sits at the bottom.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // SubsListContent returns the LazyColumn's content lambda, built from the
                    // current subs value and the shared payingIndex state.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        elevation = 2.dp
                    ) {
                        // The card gets payingIndex so it can change it, and the payment
                        // block above resets it to -1.
                        LazyColumn(content = SubsListContent(subs, scope, mc, vm, payingIndex))
                    } //End card

                    // Only an exact match with "wx" shows the expiry row; any other value shows
                    // the store link.
                    if (mc.PRODUCT_VER == "wx") {
                        // The value is read only in this branch, so other builds never read
                        // subEndTime.
                        val subEndTime = vm.subEndTime.value
                        // The row is hidden when the string is empty or starts with "0001";
                        // otherwise toDate parses it and formatTo applies " yyyy-MM-dd", whose
                        // leading space separates the date from the label.
                        if (!subEndTime.startsWith("0001") && subEndTime != "") {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top
                            ) { Text(text = "到期时间: ${formatTo(toDate(subEndTime), " yyyy-MM-dd")}", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The link is rebuilt on each recomposition from the current
                            // subProductID and the package name, so it changes when the product ID
                            // changes.
                            val googleSubUrl = "https://play.google.com/store/account/subscriptions?sku=${vm.subProductID.value}&package=com.welnolia.xwgback"
                            AnnotatedClickableText(linkText = "去 Google Play 商店订阅", linkUrl = googleSubUrl)
                        }
                    }

                    // A fixed 56dp gap separates the subscription area from the share and feedback
                    // links.
                    Spacer(Modifier.height(56.dp))
                    // The clickable modifier is on the full-width row, so a tap anywhere across
                    // the width calls shareClick, not only a tap on the text.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(8.dp).clickable { shareClick(scope, mc) },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) { Text(text = "分享", color = MaterialTheme.colors.primaryVariant, fontSize = 12.sp) }
                    // feedbackClick gets the navigation controller as well as the scope, unlike
                    // shareClick, which gets MainActivity.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {feedbackClick(scope, navCtl)},
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) { Text(text = "反馈", color = MaterialTheme.colors.primaryVariant, fontSize = 12.sp) }

                } //End Column
                // Footer text: as the last child of the SpaceBetween column, it is pinned to the
                // bottom of the screen.
                Text(
                    text = "示例软件工作室",
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 14.sp,
                )
            } //End Column
        } //fun(PaddingValues) : content
    )
}
