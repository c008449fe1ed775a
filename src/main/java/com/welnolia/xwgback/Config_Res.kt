/*
 * A serializable response holding a result code, a message, first-install title and text, and two
 * integer switches.
 */
package com.welnolia.xwgback

@kotlinx.serialization.Serializable
data class Config_Res(
    val Result: Int,
    val Message: String,
    val ShowFirstInstall: Int,
    val FirstInstallTitle: String,
    val FirstInstallMsg: String,
    val FirebaseEnable: Int
) {

}
