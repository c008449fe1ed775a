package com.welnolia.xwgback.wxapi

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.welnolia.xwgback.XWGConstants

/**
 * WeChat answers a payment here; its result code goes on to the app as a local broadcast.
 */
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp) {
        val intent = Intent(XWGConstants.WXPayIntent)
        intent.putExtra("CODE", resp.errCode)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }
}
