// Stand-in for FirebaseUI's AuthUI (not served here): only the application context it keeps,
// which is the default FirebaseApp's.
package com.firebase.ui.auth

import android.content.Context
import com.google.firebase.FirebaseApp

class AuthUI {
    companion object {
        @JvmStatic
        fun getApplicationContext(): Context = FirebaseApp.getInstance().applicationContext
    }
}
