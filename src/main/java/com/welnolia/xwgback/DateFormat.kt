package com.welnolia.xwgback

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * Reads an RFC 3339 time as the backend sends it, for example 2022-03-01T08:00:00+08:00.
 */
fun toDate(text: String): Date {
    return Date.from(OffsetDateTime.parse(text).toInstant())
}

fun formatTo(date: Date, pattern: String): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
