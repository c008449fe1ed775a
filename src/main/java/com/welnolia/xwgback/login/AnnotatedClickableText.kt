/*
 * Builds a single styled span tagged with the URL as a string annotation, and opens that URL
 * through the platform's URI handler when a tap lands on it.
 */
package com.welnolia.xwgback.login

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * A link: linkText, underlined, opens linkUrl.
 */
@Composable
fun AnnotatedClickableText(linkText: String, linkUrl: String) {
    val uriHandler = LocalUriHandler.current
    val text = buildAnnotatedString {
        pushStringAnnotation(tag = "URL", annotation = linkUrl)
        withStyle(SpanStyle(color = MaterialTheme.colors.primary, textDecoration = TextDecoration.Underline)) {
            append(linkText)
        }
        pop()
    }
    ClickableText(text = text, onClick = { offset ->
        text.getStringAnnotations(tag = "URL", start = offset, end = offset).firstOrNull()?.let {
            uriHandler.openUri(it.item)
        }
    })
}
