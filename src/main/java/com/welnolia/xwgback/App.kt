package com.welnolia.xwgback

/**
 * IconID 0 means no bundled icon, so AppGrid loads IconUrl instead.
 */
data class App(var IconID: Int = 0, var IconUrl: String = "", var Package: String,var Name: String, var Selected:Boolean=false) {

}
