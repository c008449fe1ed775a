/*
 * Builds the navigation graph with four routes from Screen, starting at Home. Every screen gets
 * the same controller, activity and view model, so all of them share one MainViewModel state.
 */
package com.welnolia.xwgback

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.welnolia.xwgback.login.LoginView

@Composable
fun SetupNav(navctl: NavHostController, mc: MainActivity, vm: MainViewModel) {
    NavHost(
        navController = navctl,
        startDestination = Screen.Home.route,
    ) {
        composable(Screen.Home.route) {
            HomeView(navctl, mc, vm)
        }
        composable(Screen.Login.route) {
            LoginView(navctl, mc, vm)
        }
        composable(Screen.User.route) {
            UserView(navctl, mc, vm)
        }
        composable(Screen.Feedback.route) {
            FeedbackView(navctl, mc, vm)
        }
    }
}
