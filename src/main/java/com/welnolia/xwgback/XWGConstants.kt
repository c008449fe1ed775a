/*
 * Shared constants: an app ID string plus Intent action names for auth code, payment and VPN
 * state.
 */
package com.welnolia.xwgback

object XWGConstants {
     const val WXAPP_ID = "YOUR_WECHAT_APP_ID"

    // 定义Intent的Action
    const val WXAuthIntent  = "com.welnolia.xwgback.Intent.ACTION_AUTH_CODE"
    const val WXPayIntent   = "com.welnolia.xwgback.Intent.ACTION_PAY"
    const val VPNStatIntent = "com.welnolia.xwgback.STATE"
}
