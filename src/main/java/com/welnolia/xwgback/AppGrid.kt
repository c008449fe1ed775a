/*
 * Draws the icons of the selected apps in an adaptive grid, together with a single add button that
 * runs action when tapped. The app count decides whether that button sits above or below the grid.
 * Apps that are not selected still take part in the grid's indexing but draw nothing.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberImagePainter

/**
 * The Coil opt-in covers rememberImagePainter, which loads icons from iconUrl.
 */
@OptIn(ExperimentalMaterialApi::class, coil.annotation.ExperimentalCoilApi::class)
@Composable
fun AppGrid(apps:List<App>,state:Int,action:()->Unit) {
    // With many apps the add button goes above the grid, otherwise below it
    if(apps.size>10) {
        // The button is enabled only while state is 0; any other value shows it disabled.
        IconButton(onClick = action, enabled =state==0) {
            Icon(Icons.Default.AddCircle, contentDescription = "添加...")
        }
    }
    // Adaptive(48.dp) fits as many columns of at least 48 dp as the width allows; for example, 360
    // dp minus 24 dp of side padding leaves 336 dp, which gives 7 columns.
    LazyVerticalGrid(columns = GridCells.Adaptive(48.dp)  , modifier = Modifier.background(color = MaterialTheme.colors.background).padding(bottom = 0.dp),contentPadding = PaddingValues(12.dp,8.dp,12.dp,16.dp)) {
        // One item is emitted per app, so unselected apps leave their slot with no content.
        items(apps.size) { index ->
            if(apps[index].selected) {
                // A nonzero iconID is used as a drawable resource. Otherwise the image is loaded
                // from iconUrl.
                Image(
                    modifier = Modifier
                        .padding(8.dp)
                        .size(40.dp),
                    painter = if (apps[index].iconID != 0) painterResource(apps[index].iconID) else rememberImagePainter(
                        data = apps[index].iconUrl
                    ),
                    contentDescription = apps[index].name,
                )
            }
        }
    }
    // This is the exact complement of the size>10 check above, so only one of the two buttons is
    // ever composed.
    if(apps.size<=10)  {
        IconButton(onClick = action, modifier = Modifier.padding(bottom = 8.dp), enabled =state==0) {
            Icon(Icons.Default.AddCircle, contentDescription = "添加...")
        }
    }
}
