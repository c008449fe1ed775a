/*
 * Builds a Compose SMS login form: a phone field with a send button that runs a 30-second
 * countdown and, once a first send has started, a six-box masked code entry with a login button.
 * One onClick callback carries both actions: a send passes the phone number with an empty code,
 * and a login passes an empty number with the code last reported by OTPTextFields through
 * onFilled. All form state is remembered Compose state inside SMSLogin. Each button handler runs
 * in a coroutine from the remembered scope, so the countdown can suspend between ticks.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusOrder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A caller must tell the send and login uses of onClick apart by which of the two strings is
 * empty.
 */
@Composable
fun SMSLogin(
    onClick: (String, String) -> Unit,
    showToast: (String) -> Unit
) {
    var otp by remember { mutableStateOf("") }
    var phoneLabel by remember { mutableStateOf("手机号") }
    var phone by remember { mutableStateOf("") }
    // counter is -1 before the first send, counts down from 29 to 0 while a countdown runs, and
    // rests at 30 between countdowns. The send button is enabled only at -1 or 30, and the code
    // section shows for any value but -1.
    var counter by remember { mutableStateOf(-1) }
    var phoneText by remember { mutableStateOf("发送") }
    val scope = rememberCoroutineScope()
    // Counts the sends that have started; it lives only as long as this remembered state does.
    var sendTimes by remember { mutableStateOf(0) }
    // Set by a bad phone length or by too many sends, and cleared on the next edit of the phone
    // field.
    var isError by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            "短信登录",
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                modifier = Modifier
                    .width(216.dp)
                    .height(64.dp),
                value = phone,
                textStyle = TextStyle.Default.copy(fontSize = 14.sp),
                onValueChange = {
                    scope.launch {
                        phone = it
                        // Any edit after an error puts the default label back together with
                        // clearing the error flag.
                        if (isError) {
                            isError = false
                            phoneLabel = "手机号"
                        }
                    }
                },
                label = { Text(phoneLabel) },
                placeholder = { Text("手机号") },
                leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                isError = isError,
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                modifier = Modifier
                    .width(80.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xffB0BEC5)),

                enabled = counter == 30 || counter == -1,
                onClick = {
                    scope.launch {
                        focusManager.clearFocus()
                        var number = phone
                        // Only lengths 5 to 20 are accepted, whatever the characters. For example,
                        // "0123456" passes and is sent as "+123456", while an empty field gets the
                        // wrong-number label.
                        if (number.length in 5..20) {
                            // A leading 0 is sent as "+"
                            if (number.startsWith("0")) {
                                number = number.replaceFirst("0", "+")
                            }
                            // sendTimes is checked before it is incremented, so sends with
                            // sendTimes 0 to 3 go through and the fifth attempt only shows the
                            // error label.
                            if (sendTimes > 3) {
                                isError = true
                                phoneLabel = "发送次数太多"
                            } else {
                                // Setting 30 makes the code section appear on the first send. The
                                // loop below decrements before each one-second delay, so the label
                                // runs from 29 S to 0 S over about 30 seconds, and the button is
                                // disabled while the value is below 30.
                                counter = 30
                                phoneText = "${counter} S"
                                onClick(number, "")
                                sendTimes++
                                while (counter > 0) {
                                    counter--
                                    phoneText = "${counter} S"
                                    delay(1000)
                                }
                                // Resetting to 30 rather than -1 re-enables the button and keeps
                                // the code section visible.
                                counter = 30
                                phoneText = "发送"
                            }
                        } else {
                            isError = true
                            phoneLabel = "手机号错误"
                        }
                    }
                },

                ) {
                Text(phoneText, color = Color.White, fontSize = 16.sp)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        if (counter != -1) {
            Text("验证码", color = MaterialTheme.colors.primaryVariant, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(8.dp))
            // Only otp is updated here; the login button below reads it when pressed.
            OTPTextFields(length = 6, onFilled = {
                otp = it
            })
            Spacer(modifier = Modifier.height(16.dp))
            Button(modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colors.primary)
                , onClick = {
                    scope.launch(Dispatchers.Default) {
                        // otp is set only by onFilled, so this runs after all six fields were
                        // filled at least once.
                        if (otp != "") {
                            // This call runs on Dispatchers.Default, while the send call above
                            // runs in the remembered scope's own context.
                            onClick("", otp)
                        }
                    }
                }) {
                Text("登录")
            }
        }
    }
}

/**
 * Reports the code through onFilled each time the last empty field gets a character, and again
 * whenever a character changes while the code is full.
 */
@Composable
fun OTPTextFields(
    modifier: Modifier = Modifier,
    length: Int,
    onFilled: (String) -> Unit
) {
    // Characters are stored in entry order. An append always goes to the end of this list,
    // whichever field it was typed into.
    var code by remember { mutableStateOf(listOf<Char>()) }
    // One requester is created per field, once, for the length given on first composition.
    val focusRequesters = remember { List(length) { FocusRequester() } }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier.height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (index in 0 until length) {
            OutlinedTextField(
                modifier = Modifier
                    .width(48.dp)
                    .height(48.dp)
                    .focusOrder(focusRequesters[index]) {
                        // Move focus to the next TextField when the focus order is triggered
                        next = focusRequesters.getOrElse(index + 1) { FocusRequester.Default }
                    },
                singleLine = true,
                textStyle = TextStyle(color = Color.Black, fontSize = 12.sp, textAlign = TextAlign.Center),
                value = if (code.getOrNull(index)?.isDigit() == true) {
                    code.getOrNull(index).toString()
                } else {
                    ""
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = {
                    scope.launch {
                        // Clear focus when the IME action is triggered on the last TextField
                        if (index == length - 1) {
                            focusManager.clearFocus()

                        }
                    }
                }),
                onValueChange = { value ->
                    scope.launch {
                        // The edit is dropped whenever freeFocus on this field's requester returns
                        // false.
                        if (!focusRequesters[index].freeFocus()) return@launch
                        val filteredCode = code.toMutableList()
                        // Clearing a field removes its character, so later characters shift one
                        // field left. For example, code 1,2,3 cleared in field 1 becomes 1,3, and
                        // focus goes to field 0. Clearing field 0 finds no previous requester and
                        // moves no focus.
                        if (value == "") {
                            if (filteredCode.size > index) {
                                filteredCode.removeAt(index)
                                code = filteredCode
                                focusRequesters.getOrNull(index - 1)?.requestFocus()
                            }
                        } else {
                            if (code.size > index) {
                                // Only the first character of the new value is kept. A non-digit
                                // is stored but displayed as empty.
                                filteredCode[index] = value.getOrNull(0) ?: ' '
                                code = filteredCode
                                // A changed digit in a full code is handed on again.
                                if (code.size == length) onFilled(code.joinToString(""))
                            } else {
                                // The character is appended at position code.size, not at index.
                                // For example, typing into field 3 of an empty code stores the
                                // character at position 0, where field 0 shows it.
                                filteredCode.add(value.getOrNull(0) ?: ' ')
                                code = filteredCode
                                // Focus moves to the first empty field; there is none once all
                                // are filled, so onFilled fires then with the joined code, for
                                // example "123456".
                                focusRequesters.getOrNull(code.size)?.requestFocus() ?: run {
                                    onFilled(code.joinToString(""))
                                    focusManager.clearFocus()
                                }
                            }
                        }
                    }
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
    }
}
