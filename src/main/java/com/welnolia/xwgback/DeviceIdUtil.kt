package com.welnolia.xwgback

import android.content.Context
import android.provider.Settings

object DeviceIdUtil {
    // The id Android keeps for this app and user on this device.
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
