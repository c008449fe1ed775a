package com.welnolia.xwgback

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 7, 8 and 12: Google login, SMS login and feedback, through the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    private fun idleUntil(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openLogin(channel: String) {
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onNodeWithContentDescription(channel).performClick()
    }

    /** Google's sign-in service answers the app's sign-in request with resultData. */
    private fun answerSignIn(scenario: ActivityScenario<MainActivity>, resultData: Intent) {
        idleUntil {
            var asked = false
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
            asked
        }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, resultData)
        }
    }

    private fun idToken(sub: String, email: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("""{"alg":"RS256"}""") + "." + part("""{"sub":"$sub","email":"$email"}""") + ".c2ln"
    }

    @Test
    fun googleLoginReachesTheUserScreenWithTheBackendAccount() {
        host.launch().use { scenario ->
            openLogin("Google")
            compose.onNodeWithText("Google 登录").performClick()
            val account = GoogleSignInAccount.zaa("1", idToken("g-henry", "henry@example.com"), "henry@example.com",
                "Henry", "Henry", "H", null, 4_000_000_000L, "obf", setOf(Scope("email")))
            answerSignIn(scenario, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
            idleUntil { shows("7天 14 元") }
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
            idleUntil { host.properties()["uid"] == "henry@example.com" }
            assertEquals("g-henry", host.backend.accounts.getValue("henry@example.com").token)
        }
    }

    @Test
    fun failedGoogleSignInShowsItsMessage() {
        host.launch().use { scenario ->
            openLogin("Google")
            compose.onNodeWithText("Google 登录").performClick()
            answerSignIn(scenario, Intent().putExtra("googleSignInStatus", Status(12501)))
            idleUntil { shows("登录失败") }
            compose.onNodeWithText("Google 登录").assertIsDisplayed()
        }
    }

    /**
     * The SMS screen's code fields and countdown don't run under Robolectric (Compose fails with
     * "LayoutNode should be attached to an owner" once they show), so the login half is driven
     * through MainActivity's sendSMS and smsVerification, as the screen's login button calls them.
     */
    private fun sendCode(scenario: ActivityScenario<MainActivity>, phone: String): String {
        scenario.onActivity { it.sendSMS(phone) }
        idleUntil { ShadowToast.showedToast("发送成功") }
        return PhoneAuthProvider.sentCodes.values.single { it.first == phone }.second
    }

    @Test
    fun smsLoginWithTheSentCodeReachesTheUserScreen() {
        host.launch().use { scenario ->
            openLogin("sms")
            val code = sendCode(scenario, "+13800138000")
            scenario.onActivity { it.smsVerification(code) }
            idleUntil { shows("7天 14 元") }
            idleUntil { host.properties()["uid"] == "+13800138000" }
        }
    }

    @Test
    fun smsChecks() {
        host.launch().use { scenario ->
            openLogin("sms")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("1234")
            compose.onNodeWithText("发送").performClick()
            idleUntil { shows("手机号错误") }

            val code = sendCode(scenario, "+13900139000")
            scenario.onActivity { it.smsVerification(if (code == "000000") "111111" else "000000") }
            idleUntil { ShadowToast.showedToast("验证码错误") }
            compose.onNodeWithText("短信登录").assertIsDisplayed()
        }
    }

    @Test
    fun feedbackStoresWhatWasTyped() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            vm.login2("wx_ivy", "t-ivy")
            compose.waitUntil(10_000) { vm.islogin.value }
            compose.onAllNodes(hasClickAction())[0].performClick()
            compose.onNodeWithText("反馈").performClick()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("连接很快")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("ivy@example.com")
            compose.onNodeWithText("发送").performClick()
            idleUntil { shows("分享") }
            val stored = FirebaseFirestore.getInstance().collection("feedbacks").documents.values.last()
            assertEquals(hashMapOf("message" to "连接很快", "email" to "ivy@example.com"), stored)
        }
    }
}
