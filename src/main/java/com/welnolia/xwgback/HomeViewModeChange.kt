package com.welnolia.xwgback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeViewModeChange(private val coroutineScope:CoroutineScope,private val vm:MainViewModel):(Boolean)->Unit {
    /**
     * Clears the message and switches the mode to the given value.
     */
    override fun invoke(it: Boolean) {
        // The message is always cleared before the mode changes, both in one coroutine.
        coroutineScope.launch {
            vm.clearMsg()
            vm.changeMode(it)
        }
    }
}
