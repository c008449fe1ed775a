/*
 * Clears the view model's message, then flips the bottom sheet between collapsed and expanded.
 */
package com.welnolia.xwgback

import androidx.compose.material.BottomSheetScaffoldState

internal suspend fun toggleBottomSheetSuspend(vm:MainViewModel,bottomScaffoldState:BottomSheetScaffoldState){
    vm.clearMsg()
    // Any state other than collapsed leads to collapse.
    if (bottomScaffoldState.bottomSheetState.isCollapsed) {
        bottomScaffoldState.bottomSheetState.expand()
    } else {
        bottomScaffoldState.bottomSheetState.collapse()
    }
}
