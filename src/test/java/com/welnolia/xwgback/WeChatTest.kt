/*
 * Drives WeChat login, pay and share through the app's screens. host.weChat collects the requests
 * the app sends to WeChat, and answerForWeChat delivers WeChat's answers to the entry activities.
 * The login tests check that a code signs in, including once after recreation, and that a refused
 * code leaves the login screen. The pay tests follow an order from prepay through the pay answer
 * to the delayed re-check, with time moved on the main looper.
 */
package com.welnolia.xwgback

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.welnolia.xwgback.wxapi.WXEntryActivity
import com.welnolia.xwgback.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId

/** WeChat login, WeChat pay and share. */
@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * An auth answer with errCode 0 whose code names the WeChat account the backend signs in.
     */
    private fun authCode(code: String) = SendAuth.Resp().apply { this.code = code; errCode = 0; state = "xwgback_wxauth" }

    @Test
    fun weChatLoginReachesTheUserScreenAndSavesTheAccount() {
        host.launch().use { scenario ->
            val weChat = host.weChat(scenario)
            compose.tapLogo()
            compose.onNodeWithText("微信登录").performClick()
            compose.waitUntil(5_000) { weChat.isNotEmpty() }
            assertEquals("snsapi_userinfo", (weChat.single() as SendAuth.Req).scope)

            host.answerFromWeChat(WXEntryActivity::class.java, authCode("wx_erin"))
            // The user screen's plan text is the sign that sign-in finished.
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("7天 14 元") }
            // The backend gave wx_erin a random token, which is read back here to compare with the
            // saved one.
            val token = host.backend.accounts.getValue("wx_erin").token
            compose.waitUntil(10_000) { host.properties().let { it["uid"] == "wx_erin" && it["token"] == token } }
        }
    }

    @Test
    fun afterTheScreenIsRecreatedOneAnswerSignsInOnce() {
        host.launch().use { scenario ->
            scenario.recreate()
            host.weChat(scenario)
            compose.tapLogo()
            compose.onNodeWithText("微信登录").performClick()
            host.answerFromWeChat(WXEntryActivity::class.java, authCode("wx_judy"))
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("7天 14 元") }
            // Even with the screen recreated, one answer makes one /u/wxauth request.
            assertEquals(1, host.backend.requests.count { it == "/u/wxauth" })
        }
    }

    @Test
    fun refusedCodeShowsItsMessageOnTheLoginScreen() {
        host.launch().use { scenario ->
            host.weChat(scenario)
            compose.tapLogo()
            compose.onNodeWithText("微信登录").performClick()
            // The backend refuses codes starting with free_, answering 微信授权失败.
            host.answerFromWeChat(WXEntryActivity::class.java, authCode("free_mallory"))
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("微信授权失败") }
            compose.onNodeWithText("微信登录").assertIsDisplayed()
            assertFalse(host.viewModel(scenario).islogin.value)
        }
    }

    private fun payForMonth(scenario: ActivityScenario<MainActivity>): PayReq {
        val weChat = host.weChat(scenario)
        host.openUserScreen(compose, scenario, "wx_frank", "t-frank")
        // Tapping the month plan asks the backend for a prepay order.
        compose.onNodeWithText("一月  30元").performClick()
        // The prepay request runs on the main thread's dispatcher.
        compose.idleUntil { weChat.isNotEmpty() }
        // Exactly one request went to WeChat, and it is a pay request.
        return weChat.single() as PayReq
    }

    @Test
    fun weChatPayStartsThePlanOnceTheOrderIsPaid() {
        host.launch().use { scenario ->
            val pay = payForMonth(scenario)
            val order = host.backend.orders.values.single()
            // The backend builds the prepay id as wx plus the order's trade number.
            assertEquals("wx${order.outTradeNo}", pay.prepayId)
            assertEquals("Sign=WXPay", pay.packageValue)

            host.answerFromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = 0; prepayId = pay.prepayId })
            val vm = host.viewModel(scenario)
            // The order is still unpaid, so posting the payment gets 支付未完成.
            compose.idleUntil { vm.message.value == "支付未完成" }
            host.backend.markPaid(order.outTradeNo)
            val asked = host.backend.requests.count { it == "/u/profile" }
            // The retry is due 3 s later: 2900 ms of main-looper time brings no new /u/profile
            // request, and 100 ms more brings one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
            assertEquals(asked, host.backend.requests.count { it == "/u/profile" })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitUntil(10_000) { host.backend.requests.count { it == "/u/profile" } > asked }
            val endTime = OffsetDateTime.parse(host.backend.accounts.getValue("wx_frank").subEndTime)
            // The end date is shown in the device's zone; for example, 2030-01-31T00:00:00Z shows
            // as 2030-01-31 at UTC+8.
            val end = endTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString()
            compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("到期时间:  $end") }
            assertEquals("android_xwgback_month", vm.subProductID.value)
        }
    }

    @Test
    fun failedWeChatPayPostsNothing() {
        host.launch().use { scenario ->
            val pay = payForMonth(scenario)
            host.answerFromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = -2; prepayId = pay.prepayId })
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            // With errCode -2 nothing was posted, even after both the looper and compose are idle.
            assertFalse(host.backend.requests.contains("/p/wxpostpay"))
        }
    }

    @Test
    fun shareSendsTheWebPageWithTheLogo() {
        host.launch().use { scenario ->
            val weChat = host.weChat(scenario)
            host.openUserScreen(compose, scenario, "wx_grace", "t-grace")
            compose.onNodeWithText("分享").performClick()
            compose.waitUntil(5_000) { weChat.isNotEmpty() }
            val req = weChat.single() as SendMessageToWX.Req
            // Shared to a chat session, with an https page and a non-empty thumbnail.
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
            assertTrue((req.message.mediaObject as WXWebpageObject).webpageUrl.startsWith("https://"))
            assertTrue(req.message.thumbData.isNotEmpty())
        }
    }
}

/**
 * Substring match, true when any node contains the text, so labels with a date after them still
 * count.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextExists(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
