package com.welnolia.xwgback

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.LocalImageLoader
import coil.compose.rememberImagePainter
import coil.request.ImageRequest

import com.welnolia.xwgback.ui.theme.Purple700

import kotlinx.coroutines.CoroutineScope

class HomeViewLazyColumnContent(private val fullapps:SnapshotStateList<App>,private val coroutineScope:CoroutineScope,private val bottomScaffoldState:BottomSheetScaffoldState,private val vm:MainViewModel):Function1<LazyListScope, Unit> {
    /**
     * Fills the list: a sticky header, one row per app with its icon, name and a selection switch, and a footer.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(lazyColumn: LazyListScope) {
        // The header stays pinned at the top while the app rows scroll under it.
        lazyColumn.stickyHeader {
            with(StickyHeaderContent(coroutineScope, bottomScaffoldState)) { Content() }
        }
        // The row count and each fullapps[it] read come from a SnapshotStateList, so adding or
        // removing apps recomposes the list; `it` is the row's index into fullapps. Rows are keyed
        // by package, so a row's state stays with its app when apps are added, removed or moved.
        lazyColumn.items(fullapps.size, key = { fullapps[it].`package` }) {
            // The switch state is seeded once from the app's selected flag and then kept across
            // recompositions; later changes go through AppSelectionChanged, which gets this same
            // holder.
            val selected=remember{mutableStateOf(fullapps[it].selected)}
            // SpaceBetween pushes the icon to the start and the switch to the end, with the name
            // between them.
            Row(modifier= Modifier
                .fillMaxWidth()
                .padding(
                    start = 8.dp,
                    end = 8.dp
                ),horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically){
                // An iconID of 0 means no bundled drawable, so the icon is loaded from iconUrl
                // through Coil using the shared ImageLoader.
                if(fullapps[it].iconID!=0)Image(
                    painterResource(id = fullapps[it].iconID),contentDescription = fullapps[it].name
                )
                else Image(rememberImagePainter(ImageRequest.Builder(LocalContext.current).data(fullapps[it].iconUrl).build(),imageLoader= LocalImageLoader.current),contentDescription = fullapps[it].name)
                Text(fullapps[it].name, fontSize = 14.sp)
                Switch(
                    checked = selected.value, onCheckedChange = AppSelectionChanged(coroutineScope,vm,fullapps,it,selected),
                    colors = SwitchDefaults.colors(Color.White, Purple700, uncheckedThumbColor = Color.White),
                    modifier = Modifier.width(48.dp)
                )
            }
        }
        // Added after all app rows, so it always shows last.
        lazyColumn.item{
            HomeViewVersionArea().invoke()
        }
    }
}
