package com.welnolia.xwgback

/**
 * iconID 0 means no bundled icon, so AppGrid loads iconUrl instead.
 */
data class App(var iconID: Int = 0, var iconUrl: String = "", var `package`: String,var name: String, var selected:Boolean=false) {

}
