/*
 * Drives the connect button end to end. Each test launches the app, waits until the saved port
 * matches this test's line server, taps connect and answers the consent request. It then checks
 * what the line server and TunStandIn recorded: the handshake, the builder's allowed and
 * disallowed apps, packet routing and the line words. waitFor runs the services the app has
 * started before each look at the screen, so labels that depend on the service can change while it
 * polls.
 */
package com.welnolia.xwgback

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TunStandIn

/** Connect and disconnect through xwgbackvpn, and the tunnel's app lists by mode. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 s; onAllNodesWithText matches the whole text, not a substring.
     */
    private fun waitFor(label: String) = compose.waitUntil(10_000) { host.runStartedServices(); shows(label) }

    /** Taps the connect button and grants the VPN consent it asks for. */
    private fun tapConnect(scenario: ActivityScenario<MainActivity>) {
        // The tap must come after the line settings from login are saved with this test's
        // line-server port.
        compose.waitUntil(10_000) { host.properties()["port"] == host.lineServer.port.toString() }
        compose.onNodeWithText("一键回国").performClick()
        host.answerForResult(compose, scenario, null)
        waitFor("连接中")
    }

    /** An IPv4 ICMP echo request from the tun address to dst. */
    private fun ping(src: String, dst: String) = ByteArray(28).also { p ->
        p[0] = 0x45; p[3] = 28; p[8] = 64; p[9] = 1
        src.split(".").forEachIndexed { i, o -> p[12 + i] = o.toInt().toByte() }
        // dst fills bytes 16–19, the destination address.
        dst.split(".").forEachIndexed { i, o -> p[16 + i] = o.toInt().toByte() }
        // After the 20-byte header comes ICMP, whose type byte 8 is an echo request.
        p[20] = 8; p[25] = 7; p[27] = 1
    }

    @Test
    fun connectCarriesTrafficAndDisconnectDrops() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            tapConnect(scenario)
            waitFor("已回国")
            // Exactly one handshake, formatted ip:uid:token:did from the view-model's values.
            assertEquals(listOf("${vm.ip}:${vm.uid}:${vm.token}:${vm.did}"), host.lineServer.handshakes)
            // Outside global mode the builder gets the selected apps as allowed apps and none as
            // disallowed.
            assertEquals(vm.getAppList(), TunStandIn.lastBuilder!!.allowedApps)
            assertEquals(emptyList<String>(), TunStandIn.lastBuilder!!.disallowedApps)

            // A packet for a private 172.16/12 address stays off the line; one for the tunnel's
            // network is answered.
            val tun = TunStandIn.tunnel!!
            tun.write(ping(vm.ip, "172.16.0.1"))
            tun.write(ping(vm.ip, "10.89.0.1"))
            val reply = tun.read()!!
            // Byte 20 of the reply is the ICMP type, and 0 is an echo reply.
            assertEquals(0, reply[20].toInt())
            assertEquals(listOf(10, 89, 0, 1), reply.slice(12..15).map { it.toInt() })
            assertEquals(1, host.lineServer.packets.size)

            // Tapping the connected button disconnects, and the label passes through 断开中 before
            // returning to 一键回国.
            compose.onNodeWithText("已回国").performClick()
            waitFor("断开中")
            waitFor("一键回国")
            assertTrue(host.lineServer.words.contains("DROP"))
        }
    }

    @Test
    fun refusedHandshakeStaysDisconnected() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.waitUntil(10_000) { host.properties()["uid"] != null }
            // The backend's account for this uid now has a different token from the one the app
            // saved, so the two no longer match.
            host.backend.accounts[vm.uid] = stubs.BackendStandIn.Account(vm.uid, "another-token")
            tapConnect(scenario)
            // The handshake is refused, so the button goes back from 连接中 without a tun.
            compose.waitUntil(15_000) { host.lineServer.handshakes.isNotEmpty() && shows("一键回国") }
            assertEquals(null, TunStandIn.lastBuilder)
        }
    }

    @Test
    fun lineServerWords() {
        host.launch().use { scenario ->
            tapConnect(scenario)
            waitFor("已回国")
            host.lineServer.send("PING")
            host.lineServer.send("TEST")
            // The line server expects PONG back for PING, and TEST sent back as it is.
            compose.waitUntil(5_000) { host.lineServer.words.containsAll(listOf("PONG", "TEST")) }

            // DROP: the service disconnects and connects again 3 s later.
            host.lineServer.send("DROP")
            waitFor("一键回国")
            // The reconnect adds a second handshake, and the 10 s wait leaves room for the 3 s
            // delay.
            compose.waitUntil(10_000) { host.lineServer.handshakes.size == 2 && shows("已回国") }

            host.lineServer.send("QUIT")
            waitFor("一键回国")
        }
    }

    @Test
    fun globalModeHidesTheGridAndDisallowsTheListedApps() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            // The first toggleable node is the global switch; the wait checks that both the
            // view-model and the saved property changed.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.waitUntil(10_000) { vm.isglobal.value && host.properties()["isglobal"] == "true" }
            // In global mode the grid and its add tile are gone.
            compose.onNodeWithContentDescription("添加...").assertDoesNotExist()
            tapConnect(scenario)
            waitFor("已回国")
            // Global mode fills only the disallowed list: the app itself plus two fixed packages.
            assertEquals(listOf("com.welnolia.xwgback", "com.android.vending", "com.firebase.hearthchat"), TunStandIn.lastBuilder!!.disallowedApps)
            assertEquals(emptyList<String>(), TunStandIn.lastBuilder!!.allowedApps)
            // The switch is disabled while connected.
            compose.onAllNodes(isToggleable())[0].assertIsNotEnabled()
        }
    }
}
