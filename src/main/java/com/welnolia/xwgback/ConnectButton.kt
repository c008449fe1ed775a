/*
 * Draws a large circular power button whose label, text color and surrounding concentric discs
 * reflect an integer state passed in by the caller. ConnectButton picks the label and color for
 * that state and emits the disc composables first inside a centered Box, so they paint behind the
 * button. BackgroundCircles gives static discs and AnimatedCircle gives pulsing ones; each draws
 * one semi-transparent disc on its own Canvas, sized by a one-letter type key. Clicks go to the
 * caller's callback on a background coroutine, and the caller must change state to change the
 * look.
 */
package com.welnolia.xwgback

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ConnectButton(state:Int=0, onClick: () -> Unit) {

    // Jobs launched from this scope are cancelled when this button leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        var stateStr:String="一键回国"
        var stateColor = MaterialTheme.colors.primary
        // State 0 shows two static discs, 1 shows three tinted with the secondary color, and 2 and
        // 3 show identical pulsing discs that differ only by label. Any other value keeps the
        // initial label and the primary color and draws no discs.
        when(state){
            0->{stateStr="一键回国"
                stateColor=Color.White
                BackgroundCircles(type = "L")
                BackgroundCircles(type = "S")

            }
            1->{stateStr="已回国"
                stateColor=Color(0xFFFFC561)
                BackgroundCircles(1,"L")
                BackgroundCircles(1,"M")
                BackgroundCircles(1,"S")
            }
            2->{stateStr="连接中"
                stateColor=Color.LightGray
                AnimatedCircle("L")
                AnimatedCircle("M")
                AnimatedCircle("S")
            }
            3->{stateStr="断开中"
                stateColor=Color.LightGray
                AnimatedCircle("L")
                AnimatedCircle("M")
                AnimatedCircle("S")
            }

        }
        // The click handler returns at once, because onClick runs on the Default dispatcher, off
        // the main thread.
        FloatingActionButton(
            onClick= {
                coroutineScope.launch(Dispatchers.Default) {
                    onClick()
                }
            },
            Modifier.size(180.dp),
            backgroundColor = MaterialTheme.colors.primary,
            contentColor = stateColor
        ) {
            Column(verticalArrangement= Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // This is the shadow layer: a dark copy at 75% opacity, drawn first and
                    // shifted 3dp up-left, so the icon on top appears raised.
                    Icon(
                        Icons.Default.PowerSettingsNew,
                        contentDescription = "",
                        modifier = Modifier
                            .offset((-3).dp, (-3).dp)
                            .alpha(.75f)
                            .size(88.dp),
                        tint = Color.DarkGray
                    )
                    // With no tint, Icon takes the content color supplied by the button, which is
                    // stateColor.
                    Icon(
                        Icons.Default.PowerSettingsNew,
                        contentDescription = "",
                        modifier = Modifier.size(88.dp)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The label uses the same shadow trick, shifted 2dp down-right instead.
                    Text(
                        stateStr,
                        color = Color.DarkGray,
                        modifier = Modifier
                            .offset(2.dp, 2.dp)
                            .alpha(0.75f),
                        fontSize = 17.sp
                    )
                    Text(stateStr,
                        color = stateColor,
                        fontSize = 17.sp)
                }
            }

        }

    }

}

/**
 * 连接中/断开中时的动画圆圈
 */

@Composable
fun AnimatedCircle(type:String){
    var w= 240.dp
    var color= Color(0.82f, 0.851f, 0.902f, 1f)
    when(type){
        "S"->{
            // Target sizes are S 216dp, M 240dp and L 288dp; an unknown type keeps 240dp and the
            // default color.
            w= (180*1.2f).dp
            color= Color(243, 245, 247)
        }
        "M"->{
            w= (200*1.2f).dp
            color= Color(1f, 1f, 1f, 1f)
        }
        "L"->{
            w= (240*1.2).dp
            color= Color(0.82f, 0.851f, 0.902f, 1f)
        }
    }
    val infiniteTransition = rememberInfiniteTransition()

    // Each disc grows linearly from 150dp to its target in 1100ms, then shrinks back, repeating
    // forever; for L that is 150dp to 288dp.
    val circleSize by infiniteTransition.animateValue(
        150.dp,
        w,
        Dp.VectorConverter, // Converts Dp to an AnimationVector and back
        infiniteRepeatable(
            animation = tween(1100, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
    Canvas(
        modifier = Modifier.size(circleSize)
    ) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        // The radius is minDimension/1.8, so the disc is about 11% wider than its canvas: a 288dp
        // canvas gives radius 160dp and a 320dp disc. The 0.5 alpha multiplies the color's own
        // alpha.
        drawCircle(
            center = Offset(canvasWidth / 2, canvasHeight / 2),
            radius = size.minDimension / 1.8f,
            color = color,
            alpha = .5f
        )
    }
}

@Composable
fun BackgroundCircles(state: Int = 0,type:String) {
    var w= 240.dp
    var color= Color(0.82f, 0.851f, 0.902f, 1f)
    when(type){
        "S"->{
            // S is 198dp, M 216dp and L 234dp. S and M switch from primary to secondary when state
            // is non-zero, while L always stays primary.
            w= (220*0.9).dp
            color= if(state==0) MaterialTheme.colors.primary.copy(.3f) else MaterialTheme.colors.secondary.copy(.3f)  }
        "M"->{
            w= (180*1.2f).dp
            color= if(state==0) MaterialTheme.colors.primary.copy(.2f) else MaterialTheme.colors.secondary.copy(.2f)  }
        "L"->{
            w= (180*1.3f).dp
            color= MaterialTheme.colors.primary.copy(.1f)
        }
    }
    Canvas(modifier = Modifier.size(w)){
        val canvasWidth = size.width
        val canvasHeight = size.height
        // Opacity is the color alpha times 0.5, so S at 0.3 ends at 0.15. The radius is computed
        // as in AnimatedCircle, so a 198dp canvas draws a 220dp disc.
        drawCircle(
            center = Offset(canvasWidth/2,canvasHeight/2),
            radius = size.minDimension/1.8f,
            color = color,
            alpha = .5f
        )
    }

}
