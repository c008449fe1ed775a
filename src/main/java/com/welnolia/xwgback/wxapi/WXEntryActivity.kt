/*
 * Each creation or new intent is handed to the WeChat API, which calls back onReq or onResp. Only
 * an auth response is forwarded, as a local broadcast that carries its code under CODE. Every
 * response finishes the activity. The payment subclass replaces onResp to forward the error code
 * instead.
 */
package com.welnolia.xwgback.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welnolia.xwgback.XWGConstants

/**
 * WeChat answers a login or share here; a login's auth code goes on to the app as a local
 * broadcast.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, XWGConstants.WXAPP_ID, false).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for a reused instance before the new intent is
        // dispatched.
        setIntent(intent)
        WXAPIFactory.createWXAPI(this, XWGConstants.WXAPP_ID, false).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val intent = Intent(XWGConstants.WXAuthIntent)
            intent.putExtra("CODE", resp.code)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        // Runs for every response, not just auth ones, so the activity closes once WeChat has
        // answered.
        finish()
    }
}
