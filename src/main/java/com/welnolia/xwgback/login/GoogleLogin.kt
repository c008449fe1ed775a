/*
 * Renders a Google sign-in button with the current error beneath it, and turns the sign-in
 * activity's result into an id token or an error. Tapping first clears the message. It then builds
 * options asking for an id token for the web client id, plus the email, and launches the client's
 * sign-in intent through a result launcher. The launcher's callback reads the account from the
 * returned intent. A token goes to onLoginClick; a missing token or an ApiException goes to
 * onError with the same title and a detail string.
 */
package com.welnolia.xwgback.login

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.welnolia.xwgback.R

/**
 * Google sign-in gives an id token, which onLoginClick hands on; a failed sign-in goes to onError.
 */
@Composable
fun GoogleLogin(
    onLoginClick: (String) -> Unit,
    onError: (String, String?) -> Unit,
    onClearMsg: () -> Unit,
    message: String
) {
    val context = LocalContext.current
    // The id token is requested for this web client id, read from resources at composition time.
    val webClientId = stringResource(R.string.default_web_client_id)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            // getResult rethrows a failed sign-in as ApiException, so a failing status in the
            // result lands in the catch below rather than yielding an account.
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            val idToken = account.idToken
            if (idToken != null) onLoginClick(idToken) else onError("登录失败", "no id token")
        } catch (e: ApiException) {
            onError("登录失败", e.toString())
        }
    }
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedButton(onClick = {
            onClearMsg()
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build()
            launcher.launch(GoogleSignIn.getClient(context, gso).signInIntent)
        }) {
            ComposableSingletonsLoginViewKt.googleIcon()
            Spacer(modifier = Modifier.width(8.dp))
            Text("Google 登录", fontSize = 16.sp)
        }
        // An empty message shows nothing; because onClearMsg runs before each attempt, an earlier
        // error disappears as soon as the button is tapped.
        if (message != "") {
            Spacer(modifier = Modifier.height(16.dp))
            Text(message, color = Color.Red, fontSize = 14.sp)
        }
    }
}
