/*
 * Defines the app's light Material palette and a theme wrapper that applies it to its content;
 * Purple700 is exported but is not part of the palette.
 */
package com.welnolia.xwgback.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Purple700 = Color(0xFF3700B3)

private val LightColorPalette = lightColors(
    primary = Color(0xFF6200EE),
    primaryVariant = Color(0xFF607D8B),
    secondary = Color(0xFF018786),
    background = Color.White,
)

@Composable
fun XwgbackTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = LightColorPalette, content = content)
}
