package com.welnolia.xwgback

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.welnolia.xwgback.ui.theme.XwgbackTheme

@Composable
fun Greeting(name : String) {
    Text(text = "Hello $name!")
}

@Composable
fun DefaultPreview() {
    // Wrapping in XwgbackTheme lets Greeting's Text pick up the app's theme styling.
    XwgbackTheme() {
        Greeting("Android")
    }
}
