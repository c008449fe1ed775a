/*
 * Robolectric tests of Google login, SMS login and the feedback form, driven through the UI. The
 * Google tests answer the app's sign-in activity with either a built account or a failing status.
 * The SMS tests read the code recorded in PhoneAuthProvider.sentCodes and type it into the
 * one-digit fields that follow the phone field. A login counts as successful when the user
 * screen's 7天 14 元 text appears and the expected uid is saved. The feedback test compares the
 * stored Firestore document with what was typed.
 */
package com.welnolia.xwgback

import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Google login, SMS login and feedback, through the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * True when at least one node with the text exists, whether or not it is displayed; it returns
     * false instead of throwing, which suits idleUntil.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openLogin(channel: String) {
        compose.tapLogo()
        // The channel is the login option's content description, such as Google or sms.
        compose.onNodeWithContentDescription(channel).performClick()
    }

    /** Google's sign-in service answers the app's sign-in request with resultData. */
    private fun answerSignIn(scenario: ActivityScenario<MainActivity>, resultData: Intent) =
        host.answerForResult(compose, scenario, resultData)

    /**
     * Builds a token in the three dot-separated base64url parts of a JWT, without padding. The
     * payload holds the sub and the email, and the third part is fixed.
     */
    private fun idToken(sub: String, email: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("""{"alg":"RS256"}""") + "." + part("""{"sub":"$sub","email":"$email"}""") + ".c2ln"
    }

    @Test
    fun googleLoginReachesTheUserScreenWithTheBackendAccount() {
        host.launch().use { scenario ->
            openLogin("Google")
            compose.onNodeWithText("Google 登录").performClick()
            // The id token carries the sub and email that the test later expects as the backend
            // account's token and the saved uid.
            val account = GoogleSignInAccount.zaa("1", idToken("g-henry", "henry@example.com"), "henry@example.com",
                "Henry", "Henry", "H", null, 4_000_000_000L, "obf", setOf(Scope("email")))
            // The result intent carries the account and a success status as extras, the form the
            // sign-in result is read from.
            answerSignIn(scenario, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
            compose.idleUntil { shows("7天 14 元") }
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
            compose.idleUntil { host.properties()["uid"] == "henry@example.com" }
            // The saved uid is the email, while the backend keeps the token's sub as the account
            // token.
            assertEquals("g-henry", host.backend.accounts.getValue("henry@example.com").token)
        }
    }

    @Test
    fun failedGoogleSignInShowsItsMessage() {
        host.launch().use { scenario ->
            openLogin("Google")
            compose.onNodeWithText("Google 登录").performClick()
            // A failing status with no account must end in 登录失败, with the Google button still on
            // screen for another try.
            answerSignIn(scenario, Intent().putExtra("googleSignInStatus", Status(12501)))
            compose.idleUntil { shows("登录失败") }
            compose.onNodeWithText("Google 登录").assertIsDisplayed()
        }
    }

    /**
     * The phone number field is the first text input; the code fields follow it in order.
     */
    private fun phoneField() = compose.onAllNodes(hasSetTextAction())[0]

    /** Types the number, taps 发送 and returns the code the SMS brought. */
    private fun sendCode(number: String, phone: String): String {
        phoneField().performTextInput(number)
        compose.onNodeWithText("发送").performClick()
        // phone is the number as the app records it, e.g. typed 013800138000 is recorded as
        // +13800138000.
        compose.idleUntil { PhoneAuthProvider.sentCodes.values.any { it.first == phone } }
        // single fails if the number was sent more than once in this test; second holds the code.
        return PhoneAuthProvider.sentCodes.values.single { it.first == phone }.second
    }

    private fun typeCode(code: String) {
        // Digit i goes into the text input at index 1 + i, one character per field.
        code.forEachIndexed { i, c -> compose.onAllNodes(hasSetTextAction())[1 + i].performTextInput(c.toString()) }
    }

    @Test
    fun smsLoginWithTheSentCodeReachesTheUserScreen() {
        host.launch().use {
            openLogin("sms")
            typeCode(sendCode("013800138000", "+13800138000"))
            compose.onNodeWithText("登录").performClick()
            compose.idleUntil { shows("7天 14 元") }
            compose.idleUntil { host.properties()["uid"] == "+13800138000" }
        }
    }

    @Test
    fun codeFieldsTakeADigitTypedAheadAndACorrectedDigit() {
        host.launch().use {
            openLogin("sms")
            val code = sendCode("013700137000", "+13700137000")
            fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[1 + i]
            // A digit typed into the last field first goes to the first empty one; 登录 has no code yet.
            field(5).performTextInput(code.substring(0, 1))
            // This early tap must not produce the 验证码错误 toast, which the final assertion rules
            // out.
            compose.onNodeWithText("登录").performClick()
            // The rest, with the third digit wrong and then typed over.
            val wrong = ((code[2] - '0' + 1) % 10).toString()
            (1..5).forEach { i -> field(i).performTextInput(if (i == 2) wrong else code.substring(i, i + 1)) }
            // Replacing the text of field 2 restores the right digit; e.g. for code 123456 the
            // wrong digit 4 becomes 3 again.
            field(2).performTextReplacement(code.substring(2, 3))
            compose.onNodeWithText("登录").performClick()
            compose.idleUntil { shows("7天 14 元") }
            assertFalse(ShadowToast.showedToast("验证码错误"))
        }
    }

    @Test
    fun wrongSmsCodeIsRefused() {
        host.launch().use {
            openLogin("sms")
            val code = sendCode("013900139000", "+13900139000")
            // Six equal digits that differ from the real code; 111111 is used only when the code
            // itself is 000000.
            typeCode(if (code == "000000") "111111" else "000000")
            compose.onNodeWithText("登录").performClick()
            compose.idleUntil { ShadowToast.showedToast("验证码错误") }
            // A refused code leaves the screen showing 短信登录.
            compose.onNodeWithText("短信登录").assertIsDisplayed()
        }
    }

    @Test
    fun smsNumberChecks() {
        host.launch().use {
            openLogin("sms")
            phoneField().performTextInput("1234")
            compose.onNodeWithText("发送").performClick()
            // A four-digit number is refused with 手机号错误 before any code is sent.
            compose.idleUntil { shows("手机号错误") }

            // performTextInput appends, so the field now holds 12345678, which is recorded
            // unchanged.
            phoneField().performTextInput("5678")
            // sent runs from 0 to 3, and after each tap the number's recorded count must reach
            // sent + 1.
            repeat(4) { sent ->
                compose.onNodeWithText("发送").performClick()
                compose.idleUntil { PhoneAuthProvider.sentCodes.values.count { it.first == "12345678" } == sent + 1 }
                // The 30 s countdown before the next send.
                compose.mainClock.advanceTimeBy(31_000)
            }
            compose.onNodeWithText("发送").performClick()
            // The fifth send is refused with 发送次数太多, and the count stays at 4.
            compose.idleUntil { shows("发送次数太多") }
            assertEquals(4, PhoneAuthProvider.sentCodes.values.count { it.first == "12345678" })
        }
    }

    @Test
    fun feedbackStoresWhatWasTyped() {
        host.launch().use { scenario ->
            host.openUserScreen(compose, scenario, "wx_ivy", "t-ivy")
            compose.onNodeWithText("反馈").performClick()
            // The first text input is the message and the second the email, in the form's order.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("连接很快")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("ivy@example.com")
            compose.onNodeWithText("发送").performClick()
            // 分享 appearing again shows that the form has popped back to the user screen.
            compose.idleUntil { shows("分享") }
            // The last document in the feedbacks collection must equal the sent map exactly.
            val stored = FirebaseFirestore.getInstance().collection("feedbacks").documents.values.last()
            assertEquals(hashMapOf("message" to "连接很快", "email" to "ivy@example.com"), stored)
        }
    }
}
