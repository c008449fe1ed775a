/*
 * Holds the SMS login form's fixed slot contents as lambdas that are each built once: a hint text,
 * a phone icon and a login label. Each one is returned as the same instance through an internal
 * getter.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

public object ComposableSingletonsSMSLoginKt {
    /**
     * This hint asks for a country calling code followed by the phone number, at 14 sp.
     */
    private val `lambda-1`: @Composable () -> Unit = {
        Text(text = "+国家区号 手机号", fontSize = 14.sp)
    }

    private val `lambda-2`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Phone, contentDescription = "手机号")
    }

    /**
     * The RowScope receiver means this white 16 sp login label can only be invoked inside a
     * Row-scoped slot.
     */
    private val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(text = "登录", color = Color.White, fontSize = 16.sp)
    }

    internal val lambda_1: @Composable () -> Unit
        get() = `lambda-1`

    internal val lambda_2: @Composable () -> Unit
        get() = `lambda-2`

    internal val lambda_3: @Composable RowScope.() -> Unit
        get() = `lambda-3`
}
