/*
 * Draws a full-width bar with a close button and a logout button, each launching a coroutine that
 * clears view-model messages and then pops the navigation back stack.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UserViewTopAppBarActions(
    scope: CoroutineScope, vm: MainViewModel, navCtl: NavHostController, mc: MainActivity,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Close also resets callingWxPay to false before leaving the screen.
        IconButton(onClick = {
            scope.launch {
                vm.clearMsg()
                vm.callingWxPay = false
                navCtl.popBackStack()
            }
        }) {   // 跳转
            Icon(Icons.Default.Close, "close") // 图标
        }

        IconButton(onClick = {
            scope.launch {
                // Firebase sign-out runs only for non-"wx" versions, while vm.logout runs for
                // every version; messages are cleared after logout and before navigating back.
                if (mc.PRODUCT_VER != "wx") {
                    mc.firebaseAuthLogout()
                }
                vm.logout()
                vm.clearMsg()
                navCtl.popBackStack()
            }
        }) {   // 跳转
            Icon(Icons.Default.ExitToApp, "exit") // 图标
        }

    }
}
