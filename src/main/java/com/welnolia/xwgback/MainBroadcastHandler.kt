/*
 * Routes broadcast intents to the shared MainViewModel by action: VPN status updates its state, a
 * WXAuth code is exchanged through the remote wxauth call, and a WXPay result may trigger
 * wxPostPay.
 */
package com.welnolia.xwgback

import android.content.Context
import android.content.Intent

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class MainBroadcastHandler(val model: MainViewModel) : (Context?, Intent?) -> Unit {
    override fun invoke(context: Context?, intent: Intent?) {
        // A null intent, or any action not matched below, is ignored.
        intent ?: return
        when (intent.action) {
            XWGConstants.VPNStatIntent -> {
                // A missing STATE extra is passed on as 0.
                model.updateState(intent.getIntExtra("STATE", 0))
            }
            XWGConstants.WXAuthIntent -> {
                // Without a CODE extra no auth request is made.
                val code = intent.getStringExtra("CODE") ?: return
                model.viewModelScope.launch {
                    // If remote is null, res is null and nothing further happens.
                    val res = model.remote?.wxauth(
                        WxAuth_Req(
                            code,
                            model.did,
                            model.didType,
                        )
                    )
                    res?.let {
                        // Result 1 only shows the returned Message; any other value logs in with
                        // UID and Token, then requests navigation to nav_user.
                        if (it.Result == 1) {
                            model._message.value = it.Message
                        } else {
                            model.login2(it.UID, it.Token)
                            model._action.value = "nav_user"
                        }
                    }
                }
            }
            XWGConstants.WXPayIntent -> {
                // A missing CODE extra reads as -1, so it never posts.
                val code = intent.getIntExtra("CODE", -1)
                if (code == 0) {    // only a zero code posts the payment
                    model.wxPostPay()
                }
            }
        }
    }
}
