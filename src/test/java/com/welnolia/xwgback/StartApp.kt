package com.welnolia.xwgback

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its host does here (README): the stand-ins and providers of AppHost, then the
 * launcher intent; prints the home screen's visible texts and what the app got from the backend.
 * Not a test: run it by name, `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val host = AppHost()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        host.launch().use {
            compose.waitUntil(10_000) {
                host.backend.requests.containsAll(listOf("/u/config", "/u/login2", "/u/apps")) && host.properties().size == 14
            }
            compose.waitForIdle()
            val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            // The first node is the root: the screen. The collapsed sheet lies below it.
            val screen = nodes.first().boundsInWindow
            println("== screen texts ==")
            nodes.filter { n -> n.boundsInWindow.top < screen.bottom && n.boundsInWindow.bottom > 0 }
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.takeIf { d -> d.isNotEmpty() }?.let { d -> "[$d]" }) }
                .forEach { t -> println("  $t") }
            println("== from the backend stand-in (${host.backend.url}) ==")
            host.properties().forEach { (k, v) -> println("  $k = $v") }
        }
    }
}
