/*
 * Calls view-model methods directly and checks what the backend recorded and what the app saved or
 * shows. Each test first waits for startup's own requests or saved properties, so the later waits
 * see only the direct call's effects. The backend's accounts are edited between calls to steer
 * each answer.
 */
package com.welnolia.xwgback

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view-model's calls against the backend. */
@RunWith(RobolectricTestRunner::class)
class ViewModelCallsTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun linereqSavesTheNewLineAndProfileReadsTheSubscription() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.waitUntil(10_000) { host.properties().size == 14 && host.properties()["ip"] == "10.89.0.2" }
            host.backend.linePort = 7000
            vm.linereq()
            compose.waitUntil(10_000) { host.properties()["ip"] == "10.89.0.3" }
            assertEquals("7000", host.properties()["port"])
            assertEquals("10.89.0.3", vm.ip)

            // The subscription is set on the backend account, and profile() must copy all three
            // fields into the view-model's state.
            host.backend.accounts.getValue(vm.uid).apply { subType = 2; subProductID = "android_xwgback_month"; subEndTime = "2030-01-31T00:00:00Z" }
            vm.profile()
            compose.waitUntil(10_000) { vm.subType.value == 2 }
            assertEquals("android_xwgback_month", vm.subProductID.value)
            assertEquals("2030-01-31T00:00:00Z", vm.subEndTime.value)
        }
    }

    @Test
    fun refusedAnswersShowTheirMessageOnTheHomeScreen() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.waitUntil(10_000) { host.backend.requests.contains("/u/apps") }
            host.backend.accounts["wx_carol"] = stubs.BackendStandIn.Account("wx_carol", "right")
            // wx_carol is registered with the token right, so login2 with wrong is refused with
            // the bad-token message.
            vm.login2("wx_carol", "wrong")
            compose.onNodeWithText("一键回国").assertIsDisplayed()
            compose.waitUntil(10_000) { vm.message.value != "" }
            compose.onNodeWithText("账号或令牌错误，请重新登录").assertIsDisplayed()
            // The refused uid is not adopted.
            assertNotEquals("wx_carol", vm.uid)

            // The message is cleared so the next wait sees only the new one.
            vm.clearMsg()
            // The backend refuses every Play signature, so the message is 签名验证失败.
            vm.postVerifySig("{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl")
            compose.waitUntil(10_000) { vm.message.value != "" }
            compose.onNodeWithText("签名验证失败").assertIsDisplayed()
        }
    }

    @Test
    fun loginAdoptsAnAcceptedAccountAndSubscriptionIsPosted() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.waitUntil(10_000) { host.properties().size == 14 }
            // An unknown uid is registered with the token it brings, so login succeeds and both
            // values are saved.
            vm.login("wx_dave", "t-dave")
            compose.waitUntil(10_000) { host.properties().let { it["uid"] == "wx_dave" && it["token"] == "t-dave" } }
            vm.postSubscription("android_xwgback_year", "GPA.2", "purchased")
            compose.waitUntil(10_000) { host.backend.subscriptions.isNotEmpty() }
            // The stored body keeps ProductID as a JSON string primitive, and toString quotes it,
            // hence the trim.
            assertEquals("android_xwgback_year", host.backend.subscriptions[0]["ProductID"].toString().trim('"'))
        }
    }
}
