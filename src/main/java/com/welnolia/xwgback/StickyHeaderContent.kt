/*
 * Draws a white, full-width header row with a title on the left and a close button on the right.
 * The close button collapses the bottom sheet of the supplied scaffold state. The coroutine scope
 * is held because the collapse is launched rather than run inside the click handler.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StickyHeaderContent(private val scope:CoroutineScope, private val state: BottomSheetScaffoldState) {

    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
     * block, such as a sticky header.
     */
    @Composable
    fun LazyItemScope.Content(){
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "选择需要加速的应用", color = MaterialTheme.colors.primaryVariant, fontSize = 14.sp)
            IconButton(onClick = {
                scope.launch {

                    // collapse is a suspending, animated call, so it runs in the held scope
                    // instead of blocking the click callback.
                    state.bottomSheetState.collapse()
                }

            }){
                Icon(Icons.Filled.Close,"close btn")
            }
        }

    }
}
