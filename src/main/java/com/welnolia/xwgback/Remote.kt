package com.welnolia.xwgback

/**
 * Private to this file, so no code outside Remote.kt can read it.
 */
private const val TIME_OUT = 5000
