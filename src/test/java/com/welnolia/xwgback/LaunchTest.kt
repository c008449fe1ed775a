/*
 * Launches the app through AppHost under Robolectric and checks the first home screen and what
 * startup saves. It checks the connect and mode texts, then the default app grid. It then waits
 * for the backend's /u/apps request and the line settings, and checks the saved properties and app
 * list. The waits are needed because these writes arrive asynchronously after launch.
 */
package com.welnolia.xwgback

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherStartsHomeWithFreeLoginAndServerApps() {
        host.launch().use {
            compose.onNodeWithText("一键回国").assertIsDisplayed()
            compose.onNodeWithText("全局").assertIsDisplayed()
            // The grid shows the default selected apps; the hidden sheet lists every app.
            for (name in listOf("哔哩哔哩", "直播姬", "网易云音乐", "爱奇艺", "腾讯视频")) {
                // Index 0 because the same description can also match an entry in the hidden
                // sheet.
                compose.onAllNodesWithContentDescription(name)[0].assertIsDisplayed()
            }
            // 优酷 matches only once, in the sheet, so it is not among the grid's defaults.
            compose.onAllNodesWithContentDescription("优酷").assertCountEquals(1)
            // All 14 saved properties, with the line settings the stand-in sent.
            compose.waitUntil(10_000) { host.backend.requests.contains("/u/apps") && host.properties().size == 14 && host.properties()["ip"] == "10.89.0.2" }
            val props = host.properties()
            // A free account's uid is built from the device id, and its token is the device id
            // itself.
            assertEquals("free_${host.did}", props["uid"])
            assertEquals(host.did, props["token"])
            assertEquals("127.0.0.1", props["server"])
            assertEquals("24", props["subnet"])
            compose.waitUntil(10_000) { host.savedApps().any { it.packageName == "com.mgtv.android" } }
            val qqlive = host.savedApps().single { it.packageName == "com.tencent.qqlive" }
            // The catalogue app is saved selected, with iconID 0 and its icon referred to by the
            // URL the backend served.
            assertTrue(qqlive.selected && qqlive.iconID == 0 && qqlive.iconUrl.endsWith("qqlive.png"))
        }
    }
}
