/*
 * Robolectric tests of the app picker sheet and of the Play billing callbacks. The picker tests
 * wait until the server's app list is in the view model or saved, then open the sheet with the
 * 添加... button. They flip switches found by row and check both the grid and each saved selected
 * flag, including after a relaunch. The billing test calls startSubscribe and onPurchasesUpdated
 * directly on the activity. It follows their effects into the view model, the backend's posted
 * subscriptions and the message on screen.
 */
package com.welnolia.xwgback

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Picking the tunnel's apps, and the Google Play subscription path. */
@RunWith(RobolectricTestRunner::class)
class AppsAndPlayTest {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    // The sheet's switch on the row of the app's name.
    private fun switchBeside(name: String): SemanticsNodeInteraction {
        // The text node must be unique, or onNode fails, so each name used here appears once on
        // screen.
        val row = compose.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot
        // A switch matches when its vertical centre lies within the text's top..bottom; e.g. text
        // spanning y 100..140 matches a switch centred at 120.
        return compose.onNode(isToggleable() and SemanticsMatcher("beside $name") { it.boundsInRoot.center.y in row.top..row.bottom })
    }

    /**
     * An app counts as shown only when exactly two nodes carry its name as content description;
     * any other count reads as absent.
     */
    private fun inGrid(name: String) = compose.onAllNodesWithContentDescription(name).fetchSemanticsNodes().size == 2

    @Test
    fun pickingAnAppShowsItInTheGridAndKeepsIt() {
        host.launch().use {
            // The server's list is merged and saved first.
            compose.idleUntil { host.savedApps().any { it.packageName == "com.mgtv.android" } }
            compose.onNodeWithContentDescription("添加...").performClick()
            compose.onNodeWithText("选择需要加速的应用").assertIsDisplayed()
            // 优酷 starts off and 哔哩哔哩 starts on, so one tap on each swaps them.
            switchBeside("优酷").assertIsOff().performClick()
            switchBeside("优酷").assertIsOn()
            switchBeside("哔哩哔哩").assertIsOn().performClick()
            compose.onNodeWithContentDescription("close btn").performClick()
            // idleUntil runs posted main-thread work while polling, so the grid update and the
            // save can finish.
            compose.idleUntil { inGrid("优酷") && !inGrid("哔哩哔哩") }
            compose.idleUntil { host.savedApps().single { it.packageName == "com.youku.phone" }.selected }
            // The deselected app stays saved with selected false; single throws if its row is
            // missing or duplicated.
            assertEquals(false, host.savedApps().single { it.packageName == "tv.danmaku.bili" }.selected)
        }
        // A fresh launch must rebuild the same grid from what was saved.
        host.launch().use { compose.idleUntil { inGrid("优酷") && !inGrid("哔哩哔哩") } }
    }

    @Test
    fun eachSwitchStaysWithItsAppWhenTheListChanges() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            // This test waits on the in-memory list, because it then edits that list directly.
            compose.idleUntil { vm.fullapps.any { it.`package` == "com.mgtv.android" } }
            compose.onNodeWithContentDescription("添加...").performClick()
            switchBeside("哔哩哔哩").assertIsOn()
            // Inserting at index 0 shifts every row, so the checks show that each switch follows
            // its app rather than its position.
            scenario.onActivity { vm.fullapps.add(0, App(0, "", "com.example.first", "新应用")) }
            switchBeside("新应用").assertIsOff()
            switchBeside("哔哩哔哩").assertIsOn()
        }
    }

    @Test
    fun anAppTheServerListsLaterIsSavedWithItsSelection() {
        host.launch().use { compose.idleUntil { host.savedApps().any { it.packageName == "com.mgtv.android" } } }
        // The backend lists the new package only after the first launch has saved the earlier
        // list, so the second launch must merge it in.
        host.backend.apps["com.example.later"] = Pair("新应用", "mgtv")
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.idleUntil { vm.fullapps.any { it.name == "新应用" } }
            compose.onNodeWithContentDescription("添加...").performClick()
            // The new row may sit below the visible ones, so the list holding the sheet's title is
            // scrolled to it first.
            compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("选择需要加速的应用"))).performScrollToNode(hasText("新应用"))
            switchBeside("新应用").performClick()
            compose.idleUntil { host.savedApps().any { it.packageName == "com.example.later" && it.selected } }
        }
    }

    /**
     * The purchase has a fixed order id, productId set to sku, and acknowledged false.
     */
    private fun purchase(sku: String) = Purchase(
        """{"orderId":"GPA.3372-0001","packageName":"com.welnolia.xwgback","productId":"$sku","purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-1","acknowledged":false}""",
        "c2lnbmF0dXJl"
    )

    @Test
    fun playPurchaseIsHandledAndCancelClears() {
        host.launch().use { scenario ->
            val vm = host.viewModel(scenario)
            compose.waitUntil(10_000) { host.backend.requests.contains("/u/apps") }
            // Before any purchase, startSubscribe is expected to end in a toast whose text starts
            // with 不支持.
            scenario.onActivity { it.startSubscribe("android_xwgback_month") }
            compose.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("不支持") == true }

            val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
            // An OK result with one purchase must set subType to 2 and store the product id. It
            // must also post one subscription with the order id as OrgTransactionID and Status
            // purchased.
            scenario.onActivity { it.onPurchasesUpdated(ok, mutableListOf(purchase("android_xwgback_month"))) }
            compose.idleUntil { vm.subType.value == 2 && host.backend.subscriptions.isNotEmpty() }
            assertEquals("android_xwgback_month", vm.subProductID.value)
            val posted = host.backend.subscriptions.single()
            assertEquals("GPA.3372-0001", posted["OrgTransactionID"]!!.jsonPrimitive.content)
            assertEquals("purchased", posted["Status"]!!.jsonPrimitive.content)
            // After posting, the purchase is checked at /p/playverifysig, and the failure appears
            // as the message 签名验证失败.
            compose.idleUntil { vm.message.value == "签名验证失败" }
            assertTrue(host.backend.requests.contains("/p/playverifysig"))
            compose.onNodeWithText("签名验证失败").assertIsDisplayed()

            val canceled = BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build()
            // USER_CANCELED with no purchases must reset subType to 0 and the product id to empty,
            // and post a second subscription with Status canceled.
            scenario.onActivity { it.onPurchasesUpdated(canceled, null) }
            compose.idleUntil { vm.subType.value == 0 && host.backend.subscriptions.size == 2 }
            assertEquals("", vm.subProductID.value)
            assertEquals("canceled", host.backend.subscriptions[1]["Status"]!!.jsonPrimitive.content)
        }
    }
}
