package com.welnolia.xwgback

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeViewNavigateClick(private val coroutineScope:CoroutineScope,private val vm:MainViewModel,private val navctl:NavHostController):()->Unit {
    /**
     * Opens the user page when logged in, the login page otherwise, then clears the message.
     */
    override fun invoke() {
        coroutineScope.launch {
            // The route is picked from the login flag as it stands when the coroutine runs.
            if(vm.islogin.value)navctl.navigate(Screen.User.route)
            else navctl.navigate(Screen.Login.route)
            vm.clearMsg()
        }
    }
}
