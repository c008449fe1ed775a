package com.welnolia.xwgback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeViewVpnClick(private val coroutineScope:CoroutineScope,private val vm:MainViewModel,private val mc:MainActivity):()->Unit {
    /**
     * Clears the message and starts or stops the VPN depending on the current state.
     */
    override fun invoke() {
        coroutineScope.launch {
            vm.clearMsg()
            // States 0 and 2 start the VPN, 1 and 3 stop it; any other value does nothing.
            when(vm.state.value){
                0-> mc.startVPN()
                1-> mc.stopVPN()
                2-> mc.startVPN()
                3-> mc.stopVPN()
            }
        }
    }
}
