/*
 * Navigation destinations, where each object carries a route string; for example, Home's route is
 * home.
 */
package com.welnolia.xwgback

sealed class Screen( val route:String) {

    object Home : Screen("home")
    object Login : Screen("login")
    object Feedback : Screen("feedback")
    object User : Screen("user")


}
