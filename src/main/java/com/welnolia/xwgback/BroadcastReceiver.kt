package com.welnolia.xwgback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Wraps a handler as a receiver, so every broadcast it gets goes to the handler.
 */
fun broadcastReceiver(handler: (Context?, Intent?) -> Unit): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            handler(context, intent)
        }
    }
}
