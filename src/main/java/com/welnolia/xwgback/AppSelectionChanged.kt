/*
 * Turns a Boolean callback into a coroutine that hands the app at a fixed index, plus the new
 * value, to the view model.
 */
package com.welnolia.xwgback

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppSelectionChanged(

    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val fullapps: SnapshotStateList<App>,
    private val index: Int,
    private val turnon: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {

        scope.launch {
            vm.changeAppSelection(fullapps[index], it)
            // Set only after the view model call returns in this coroutine.
            turnon.value=it
        }

    }
}
