/*
 * Adds one clickable row per Sub to a LazyListScope, each showing the item's title and a
 * struck-through description. SubsListContent is itself a function of LazyListScope, so it can be
 * passed wherever list content is expected. Each row's click goes to a UserViewPayAction built
 * with that row's index and the shared payingIndex state. The right side of a row depends on
 * activity.PRODUCT_VER: "wx" shows either a spinner or an image with a label, and any other value
 * shows either a check mark or a text tied to model.subType.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * payingIndex is read during composition to pick which row shows the spinner, and the same state
 * is handed to every row's click action.
 */
internal class SubsListContent(
    private val subs: List<Sub>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val model: MainViewModel,
    private val payingIndex: MutableState<Int>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Emits exactly subs.size rows with indices 0 until subs.size, so an empty list draws
        // nothing.
        listScope.items(subs.size) { i ->
            Row(
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier
                    .fillMaxWidth()
                    .padding(0.dp, 0.dp, 0.dp, 16.dp)
                    .shadow(0.dp, MaterialTheme.shapes.medium)
                    .clickable(
                        onClick = UserViewPayAction(scope, activity, model, subs, i, payingIndex)
                    )
            ) {
                Column(
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    Text(subs[i].title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        subs[i].description,
                        color = MaterialTheme.colors.primaryVariant,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                }
                if (activity.PRODUCT_VER == "wx") {
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        // Only the row whose index equals payingIndex.value shows the spinner.
                        // With a value of 2, the third row spins. A value outside 0 until
                        // subs.size leaves every row showing the image.
                        if (payingIndex.value == i) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .size(24.dp), color = Color(26, 173, 25), strokeWidth = 3.dp
                            )
                            Spacer(modifier = Modifier.width(32.dp))
                        } else {
                            Image(
                                painter = painterResource(id = R.drawable.wxpay), contentDescription = "微信支付",
                                modifier = Modifier
                                    .size(24.dp, 24.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("微信", color = MaterialTheme.colors.primaryVariant, fontSize = 12.sp)
                        }
                    }
                } else {
                    // The check mark appears on each row whose subType equals model.subType.value.
                    if (model.subType.value == subs[i].subType) {
                        Icon(
                            Icons.Default.Check, contentDescription = "", tint = MaterialTheme.colors.primary
                        )
                    } else {
                        // For non-matching rows, a positive model.subType.value gives an empty
                        // text. Zero or below shows the label in black. With subType 3 and a row
                        // of subType 1, the text is empty. With subType 0, every row shows the
                        // label.
                        Text(
                            text = if (model.subType.value > 0) "" else "订阅",
                            color = if (model.subType.value > 0) MaterialTheme.colors.primaryVariant else Color.Black,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
