/*
 * Click handlers that launch, on the given scope, either the activity's shareByWx or navigation to
 * the feedback route.
 */
package com.welnolia.xwgback

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun shareClick(scope: CoroutineScope, mc: MainActivity) {
    scope.launch {
        mc.shareByWx()
    }
}

fun feedbackClick(scope: CoroutineScope, navCtl: NavHostController) {
    scope.launch {
        navCtl.navigate(Screen.Feedback.route)
    }
}
