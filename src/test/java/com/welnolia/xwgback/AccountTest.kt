/*
 * Robolectric tests of the account flow, run against the launched MainActivity through the AppHost
 * rule and an empty compose rule. The first test checks that the logo opens the WeChat login
 * screen until login2 succeeds, and the user screen after that. The second checks that logging out
 * brings the saved uid and token back to values built from the device id. The third checks that a
 * resume after the first one repeats login2 and again starts the service with CMD UPDATE.
 */
package com.welnolia.xwgback

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account entry, logout and resume. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun logoOpensLoginWhileFreeAndUserScreenWhenLoggedIn() {
        host.launch().use { scenario ->
            compose.tapLogo()
            compose.onNodeWithText("微信登录").assertIsDisplayed()
            compose.onNodeWithContentDescription("back").performClick()
            compose.onNodeWithText("一键回国").assertIsDisplayed()

            host.openUserScreen(compose, scenario, "wx_alice", "t-alice")
            compose.onNodeWithText("7天 14 元").assertIsDisplayed()
            compose.onNodeWithText("分享").assertIsDisplayed()
        }
    }

    @Test
    fun logoutGoesBackToTheFreeIdentityAndSavesIt() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            vm.login2("wx_bob", "t-bob")
            // login2 saves asynchronously, so the saved properties are polled for up to 10 s.
            compose.waitUntil(10_000) { host.properties().let { it["uid"] == "wx_bob" && it["token"] == "t-bob" } }
            compose.tapLogo()
            compose.onNodeWithContentDescription("exit").performClick()
            // After logout the uid is free_ plus the device id, and the token is the device id
            // itself, e.g. uid free_a1b2c3d4e5f60718.
            compose.waitUntil(10_000) { host.properties().let { it["uid"] == "free_${host.did}" && it["token"] == host.did } }
            assertFalse(vm.islogin.value)
            compose.onNodeWithText("一键回国").assertIsDisplayed()
        }
    }

    @Test
    fun resumeAsksLogin2AgainOnlyAfterTheFirstResume() {
        host.launch().use { scenario ->
            compose.waitUntil(10_000) { host.backend.requests.contains("/u/apps") }
            assertEquals(1, host.backend.requests.count { it == "/u/login2" })
            // Drains every service start so far; exactly one must have happened, with CMD UPDATE,
            // after the first login2.
            val started = generateSequence { shadowOf(host.context).nextStartedService }.toList()
            assertEquals(listOf("UPDATE"), started.map { it.getStringExtra("CMD") })

            // Stepping down to STARTED and back to RESUMED fires a second onResume, which must
            // send a second login2 and another UPDATE.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { host.backend.requests.count { it == "/u/login2" } == 2 }
            assertEquals("UPDATE", shadowOf(host.context).nextStartedService.getStringExtra("CMD"))
        }
    }
}
