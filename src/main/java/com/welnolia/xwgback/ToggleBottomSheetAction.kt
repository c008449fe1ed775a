/*
 * Wraps the bottom-sheet toggle as a no-argument function object that can be passed as a callback.
 */
package com.welnolia.xwgback

import androidx.compose.material.BottomSheetScaffoldState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleBottomSheetAction(private val scope:CoroutineScope,private val vm: MainViewModel, private val bottomScaffoldState:BottomSheetScaffoldState): () -> Unit{
    override fun invoke() {
        // A coroutine is launched because the toggle suspends and invoke cannot.
        scope.launch {
            toggleBottomSheetSuspend(vm,bottomScaffoldState)
        }
    }
}
