/*
 * Holds the login screen's icon contents as composable lambdas. Each lambda is created once, when
 * the object initializes, so every read returns the same instance. Each private backtick-named
 * value draws one Icon from either a Material vector or a drawable painter, and an internal getter
 * hands it to the rest of the package. Three pairs draw identical icons but are separate
 * instances, so editing one leaves its twin unchanged.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.PermPhoneMsg
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welnolia.xwgback.R

public object ComposableSingletonsLoginViewKt {
    private val `lambda-1`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "")
    }

    /**
     * Color.Unspecified turns off tinting, so the google drawable keeps its own colors instead of
     * taking the content color.
     */
    private val `lambda-2`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.google),
            contentDescription = "",
            tint = Color.Unspecified
        )
    }

    /**
     * The tint reads MaterialTheme.colors.primary during composition, so it follows whichever
     * theme encloses the caller.
     */
    private val `lambda-3`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PermPhoneMsg,
            contentDescription = "",
            tint = MaterialTheme.colors.primary
        )
    }

    /**
     * The fixed 24 by 24 dp size overrides the drawable's intrinsic dimensions, and the
     * Unspecified tint keeps the logo's own colors.
     */
    private val `lambda-4`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.icon64_appwx_logo),
            contentDescription = "",
            modifier = Modifier.size(width = 24.dp, height = 24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * This draws the same as lambda-3 but is a separate instance.
     */
    private val `lambda-5`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PermPhoneMsg,
            contentDescription = "",
            tint = MaterialTheme.colors.primary
        )
    }

    /**
     * This duplicates lambda-4, including the fixed 24 dp size.
     */
    private val `lambda-6`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.icon64_appwx_logo),
            contentDescription = "",
            modifier = Modifier.size(width = 24.dp, height = 24.dp),
            tint = Color.Unspecified
        )
    }

    /**
     * This duplicates lambda-2's untinted google drawable.
     */
    private val `lambda-7`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.google),
            contentDescription = "",
            tint = Color.Unspecified
        )
    }

    /**
     * These getters only return the stored instances, and none of them builds a new lambda.
     */
    internal val lambda_1: @Composable () -> Unit
        get() = `lambda-1`

    internal val googleIcon: @Composable () -> Unit
        get() = `lambda-2`

    internal val lambda_3: @Composable () -> Unit
        get() = `lambda-3`

    internal val wxIcon: @Composable () -> Unit
        get() = `lambda-4`

    internal val lambda_5: @Composable () -> Unit
        get() = `lambda-5`

    internal val lambda_6: @Composable () -> Unit
        get() = `lambda-6`

    internal val lambda_7: @Composable () -> Unit
        get() = `lambda-7`
}
