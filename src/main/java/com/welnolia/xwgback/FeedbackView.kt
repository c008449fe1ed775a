/*
 * Shows a feedback form with a back arrow, a tall message box, a one-line email box and a send
 * button. Both texts live in remembered state, so they survive recomposition but start empty on
 * each new visit. Sending launches a coroutine on the composition's scope. It calls the view
 * model's sendFeedback with both texts and only then pops the back stack, so the form closes after
 * sendFeedback returns. The arrow pops at once without sending.
 */
package com.welnolia.xwgback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

@Composable
fun FeedbackView(navCtl: NavHostController, mc: MainActivity, vm: MainViewModel) {
    // This scope is tied to the composition, so a pending send or pop is cancelled if the screen
    // leaves composition first.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    Scaffold(
        topBar = {
            TopAppBar(
                backgroundColor = MaterialTheme.colors.background,
                contentColor = MaterialTheme.colors.primaryVariant,
                elevation = 0.dp
            ) {
                // Going back discards whatever was typed; nothing is kept for the next visit.
                IconButton(onClick = { scope.launch { navCtl.popBackStack() } }) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "back")
                }
            }
        }
    ) { pv ->
        Column(
            modifier = Modifier.padding(pv).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("反馈内容") },
                modifier = Modifier.fillMaxWidth().height(160.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("邮箱") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The button does no check, so empty fields are sent as empty strings.
            Button(onClick = {
                scope.launch {
                    // The keys message and email are the fields the feedback test expects to find
                    // in the stored document; popBackStack runs only after this call returns.
                    vm.sendFeedback(hashMapOf("message" to message, "email" to email))
                    navCtl.popBackStack()
                }
            }) {
                Text("发送")
            }
        }
    }
}
