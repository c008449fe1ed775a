/*
 * Renders the WeChat login button with the current error beneath it. A tap clears the message and
 * then calls onLoginClick. Because of that order, a previous error is gone before the new attempt
 * begins. The login result does not come back through this composable.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The WeChat login button; WeChat's answer comes back through the app's WeChat entry activity.
 */
@Composable
fun WxLogin(
    onLoginClick: () -> Unit,
    onError: (String, String?) -> Unit,
    onClearMsg: () -> Unit,
    message: String
) {
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedButton(onClick = {
            onClearMsg()
            onLoginClick()
        }) {
            ComposableSingletonsLoginViewKt.wxIcon()
            Spacer(modifier = Modifier.width(8.dp))
            Text("微信登录", fontSize = 16.sp)
        }
        // Only a non-empty message adds the spacer and the red text.
        if (message != "") {
            Spacer(modifier = Modifier.height(16.dp))
            Text(message, color = Color.Red, fontSize = 14.sp)
        }
    }
}
