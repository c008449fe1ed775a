/*
 * Builds the home screen as a Material bottom-sheet scaffold: the main column stacks a round logo
 * button, the connect button, a mode switch, an optional red message line, an app grid and a
 * footer, while the sheet holds a scrolling list built from vm.fullapps. Click, change and
 * list-content lambdas are not written inline but come from helper functions given the coroutine
 * scope, the view model and, where needed, the navigation controller, the activity or the scaffold
 * state. A single scaffoldState is handed both to the grid's toggle action and to the sheet's list
 * content, so both act on the same sheet.
 */
package com.welnolia.xwgback

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.BottomSheetValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.rememberBottomSheetScaffoldState
import androidx.compose.material.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.toDrawable
import androidx.navigation.NavHostController
import com.welnolia.xwgback.R
import com.welnolia.xwgback.ui.theme.Purple700
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because BottomSheetScaffold and rememberBottomSheetState are marked
 * experimental in Compose Material.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HomeView(navctl: NavHostController, mc: MainActivity, vm: MainViewModel) {

    // The sheet starts collapsed, and since sheetPeekHeight is 0.dp below, a collapsed sheet shows
    // nothing, so the screen opens with only the main column visible until something expands the
    // sheet through this state.
    val scaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberBottomSheetState(BottomSheetValue.Collapsed)
    )
    // This scope is given to the logo, connect, mode-switch and sheet-list helpers, so whatever
    // coroutines they launch are tied to this composable's place in the composition.
    val coroutineScope = rememberCoroutineScope()

    BottomSheetScaffold(
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp)
                    .background(MaterialTheme.colors.background),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                // Weighted rows split the height left after the fixed spacers and the unweighted
                // footer: with no message the weights are 1, 6, 1 and 7, so the connect row gets
                // 6/15 of that space, and a shown message row adds another 1, dropping it to 6/16.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 32.dp, end = 32.dp)
                        .weight(1f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // logo button
                    val shape = CircleShape
                    // Clipping to the circle before clickable keeps the press ripple inside the
                    // round logo instead of drawing it over a square.
                    Surface(
                        shape = shape,
                        color = MaterialTheme.colors.background,
                        elevation = 6.dp,
                        modifier = Modifier
                            .clip(shape)
                            .clickable(onClick = HomeViewNavigateClick(coroutineScope, vm, navctl)),
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.xwglogo),
                            contentDescription = "",
                            modifier = Modifier.size(60.dp),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // This row has no fillMaxWidth, so within the centred column it is only as wide as
                // the connect button.
                Row(
                    modifier = Modifier.weight(6f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // connect button
                    ConnectButton(vm.state.value, onClick = HomeViewVpnClick(coroutineScope, vm, mc))
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 16.dp)
                        .weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Fixed label for the switch next to it, tinted with the theme's
                    // primaryVariant colour.
                    Text("全局", color = MaterialTheme.colors.primaryVariant, fontSize = 14.sp)

                    // The toggle changes the mode through the view model. Turning it on removes the
                    // app grid below, so the sheet can no longer be opened from this screen.
                    Switch(
                        checked = vm.isglobal.value,
                        onCheckedChange = HomeViewModeChange(coroutineScope, vm),
                        modifier = Modifier.width(48.dp),
                        // switching mode is only allowed while disconnected
                        enabled = vm.state.value == 0,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Purple700,
                            uncheckedThumbColor = Color.White
                        )
                    )
                }

                // The message row is emitted only when vm.message holds text, and because it
                // carries weight 1f, showing it takes height from the connect and grid areas.
                if (vm.message.value != "") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 16.dp)
                            .weight(1f),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.Notifications, "",
                            modifier = Modifier.size(18.dp),
                            tint = Color.Red
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            vm.message.value,
                            color = Color.Red,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }

                // The grid area has the largest weight, 7f, and stays in the layout even when the
                // grid inside is skipped, so the space is kept empty rather than handed to the
                // other rows.
                Column(
                    modifier = Modifier.weight(7f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This scope is remembered inside the grid column and is used only by the
                    // sheet-toggle action, separate from the screen-level scope above.
                    val sheetScope = rememberCoroutineScope()
                    if (!vm.isglobal.value) {
                        // The grid gets vm.apps plus the current state, while the sheet lists
                        // vm.fullapps, so the grid and the sheet can show different app sets.
                        AppGrid(vm.apps, vm.state.value, ToggleBottomSheetAction(sheetScope, vm, scaffoldState))
                    }
                }

                // Footer: a small bordered round logo followed by two grey text pieces placed side
                // by side with no space between them.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.mipmap.xwglogo),
                        contentDescription = "",
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .border(1.dp, MaterialTheme.colors.secondary, CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        "华人",
                        color = Color(0xFFb0bec5),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                    Text(
                        "回国加速器",
                        color = Color(0xFFb0bec5),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
                // Small bottom margin so the footer does not sit flush against the screen edge.
                Spacer(modifier = Modifier.height(4.dp))
            }
        },
        scaffoldState = scaffoldState,
        sheetPeekHeight = 0.dp,
        sheetContent = {
            val fullapps = vm.fullapps
            val listState = rememberLazyListState()
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(400.dp),
                contentAlignment = Alignment.Center
            ) {
                // The list sits in a fixed 400dp box, so a long vm.fullapps scrolls inside the
                // sheet instead of growing it. Rows come from HomeViewLazyColumnContent, which
                // gets the screen-level scope and the shared scaffoldState.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = HomeViewLazyColumnContent(fullapps, coroutineScope, scaffoldState, vm),
                )
            }
        },
    )
}
