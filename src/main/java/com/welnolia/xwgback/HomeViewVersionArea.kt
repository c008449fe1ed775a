/*
 * Shows the installed version name, read from the package manager for the app's own package,
 * centred in a small footer row.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet's footer: the installed version of the app.
 */
class HomeViewVersionArea {
    @Composable
    fun invoke() {
        val context = LocalContext.current
        // This is looked up again on every recomposition; a null versionName would print as null
        // after the label, since Kotlin string templates render null that way.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            Text("版本 $version", color = MaterialTheme.colors.primaryVariant, fontSize = 12.sp)
        }
    }
}
