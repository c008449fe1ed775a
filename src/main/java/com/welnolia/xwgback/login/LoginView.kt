/*
 * Shows a login screen that can switch between three sign-in channels (WeChat, Google and SMS). A
 * single remembered channel string chooses which login composable fills the middle of the page and
 * which switch icons appear beneath it. Login, error and message callbacks from those composables
 * run as coroutines in one scope tied to this composition. They hand the real work to the activity
 * (auth, SMS, VPN, toasts) and to the view model (message text, analytics, navigation state). The
 * view model's message value is passed down so each login composable can show or clear it.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.google.firebase.analytics.ktx.logEvent
import com.welnolia.xwgback.MainActivity
import com.welnolia.xwgback.MainViewModel
import com.welnolia.xwgback.R
import com.welnolia.xwgback.Screen

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the screen from a navigation controller, the hosting activity and the shared view model.
 * It returns nothing and works only through those three objects.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun LoginView(navCtl: NavHostController, mc:MainActivity, vm:MainViewModel){
    // Every click and error handler below launches into this scope, so suspend calls such as delay
    // run off the click callback and are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                backgroundColor = MaterialTheme.colors.background,
                contentColor = MaterialTheme.colors.primaryVariant,
                elevation = 0.dp
            ) {
                // The message is cleared before popping, so a stale error is not left showing on
                // the screen returned to.
                IconButton(onClick = { scope.launch {
                    vm.clearMsg()
                    navCtl.popBackStack()
                }}) {
                    Icon(imageVector = Icons.Default.ArrowBack,
                        contentDescription = "back")
                }
            }
        }
    ) { pv ->
        var channel: String by remember { mutableStateOf(if(mc.PRODUCT_VER=="wx") "wechat" else "google") }

        // SpaceBetween pins the login block to the top and the footer text to the bottom of the
        // padded Scaffold area.
        Column(modifier = Modifier
            .padding(pv)
            .fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Column(modifier = Modifier
                .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ){
                Spacer(modifier = Modifier.height(48.dp))
                Image(painter = painterResource(id = R.mipmap.xwglogo),
                    contentDescription = "", modifier = Modifier.size(108.dp))
                Spacer(modifier = Modifier.height(64.dp))

                // The channel starts as "wechat" when PRODUCT_VER is "wx" and as "google"
                // otherwise. Any other value renders nothing here.
                when(channel){
                    "wechat" -> {
                        // This is checked during composition of the WeChat branch, so it runs on
                        // each recomposition while action equals "nav_user". The navigation pops
                        // back to Home but keeps Home on the stack (inclusive is false), leaving
                        // User directly above Home.
                        if( vm.action.value == "nav_user" ){
                            vm.clearMsg()
                            navCtl.navigate(Screen.User.route){ popUpTo(Screen.Home.route){ inclusive = false} }
                        }

                        WxLogin(
                            onLoginClick = {
                                scope.launch {
                                    // This flag is set on the activity before authByWx is called,
                                    // so it is already true by the time that call runs.
                                    mc.firstResume = true
                                    mc.authByWx()
                                }
                            },
                            onError = {msg, logmsg ->
                                scope.launch {
                                    vm.showMsg(msg)
                                    // The analytics "msg" parameter falls back to the user-facing
                                    // msg when logmsg is null. The current uid is attached to each
                                    // event.
                                    vm.analytics.logEvent("WxLogin_exception") {
                                        param("msg", logmsg ?: msg)
                                        param("uid", vm.uid)
                                    }
                                }
                            },
                            onClearMsg = {
                                scope.launch { vm.clearMsg() }
                            },
                            message = vm.message.value
                        )

                    }
                    "google" -> {
                        GoogleLogin(
                            onLoginClick = {
                                scope.launch {
                                    // The VPN is stopped only when both the isglobal flag and
                                    // needStopVPNForFirebase are true. The 1.5 second suspend then
                                    // gives the stop time to settle before the Firebase call, and
                                    // it does not block the UI thread.
                                    if( vm.isglobal.value && vm.needStopVPNForFirebase ) {
                                        mc.stopVPN()
                                        delay(1_500)
                                    }
                                    // The argument "it" comes from GoogleLogin's click callback
                                    // and is forwarded unchanged to the activity.
                                    mc.firebaseAuthWithGoogle(it)
                                }
                            },
                            onError = {msg, logmsg ->
                                scope.launch {
                                    vm.showMsg(msg)
                                    vm.analytics.logEvent("GoogleLogin_exception") {
                                        param("msg", logmsg ?: msg)
                                        param("uid", vm.uid)
                                    }
                                }
                            },
                            onClearMsg = {
                                scope.launch { vm.clearMsg() }
                            },
                            message = vm.message.value
                        )
                    }
                    "phone" -> {
                        // The callback receives both a number and a code. An empty string means
                        // that step was not requested.
                        SMSLogin( onClick = { mobileNum, otp ->
                            scope.launch {
                                // This uses the same VPN stop and 1.5 second wait as the Google
                                // path, applied before either SMS call.
                                if( vm.isglobal.value && vm.needStopVPNForFirebase ) {
                                    mc.stopVPN()
                                    delay(1_500)
                                }
                                // If both strings are non-empty, the SMS is sent first and the
                                // code is verified afterwards in the same coroutine. If both are
                                // empty, nothing happens after the optional VPN stop.
                                if( mobileNum != "" ) mc.sendSMS(mobileNum)
                                if( otp != "")  mc.smsVerification(otp)
                            }
                        },
                          showToast = {msg ->
                              scope.launch { mc.showToast(msg) }
                        })
                    }
                    else -> {}
                }//when


                Spacer(modifier = Modifier.height(48.dp))
                Row(horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The switch row only offers channels other than the current one. From WeChat,
                    // both alternatives appear only when firebaseEnabled is true, otherwise no
                    // switch is offered.
                    if( channel == "wechat" && vm.firebaseEnabled.value ) {
                        IconButton(onClick = { channel = "google" }) {
                            Icon(
                                painterResource(id = R.drawable.logo_google),
                                contentDescription = "Google")
                        }
                        IconButton(onClick = { channel = "phone"}) {
                            Icon( painterResource(id = R.drawable.ic_baseline_sms_24),
                                contentDescription = "sms"
                            )
                        }
                    }
                    if( channel == "google" ){
                        // The WeChat icon is gated on PRODUCT_VER. For example, with PRODUCT_VER
                        // "gp" the screen starts on Google and shows only the phone icon, and from
                        // phone only the Google icon, so WeChat is never reachable.
                        if( mc.PRODUCT_VER == "wx" ) {
                            IconButton(onClick = { channel = "wechat" }) {
                                Icon(painter = painterResource(id = R.drawable.logo_wechat),
                                     contentDescription = "wx")
                            }
                        }
                        IconButton(onClick = { channel = "phone"}) {
                            Icon(imageVector = Icons.Default.Phone,
                                contentDescription = "sms" )
                        }
                    }
                    // This spacer is always composed, whatever the channel, so an 8dp gap always
                    // sits in the row after any Google-channel icons.
                    Spacer(modifier = Modifier.width(8.dp))
                    if( channel == "phone" ){
                        if( mc.PRODUCT_VER == "wx" ) {
                            IconButton(onClick = { channel = "wechat" }) {
                                Icon(
                                    painter = painterResource(id = R.drawable.logo_wechat),
                                    contentDescription = "wx"
                                )
                            }
                        }
                        IconButton(onClick = { channel = "google"}) {
                            Icon(
                                painter = painterResource(id = R.drawable.logo_google),
                                contentDescription = "Google",
                                modifier = Modifier
                            )
                        }
                    }
                }
            }

            // Footer text fixed at the bottom by the outer column's SpaceBetween arrangement.
            Text(text = "Example Company Ltd.",
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 14.sp)
        }
    }
}
