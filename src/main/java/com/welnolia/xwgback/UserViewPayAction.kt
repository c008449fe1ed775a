/*
 * Returns a click handler that launches a coroutine to start payment for subs[i]: the "wx" version
 * requests a prepay and records the index in payingIndex, while other versions may stop the VPN
 * first and then subscribe.
 */
package com.welnolia.xwgback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun UserViewPayAction(
    scope: CoroutineScope,
    mc: MainActivity,
    vm: MainViewModel,
    subs: List<Sub>,
    i: Int,
    payingIndex: MutableState<Int>
): () -> Unit = {
    scope.launch {
        when (mc.PRODUCT_VER) {
            "wx" -> {
                vm.wxPrePay(subs[i].subProductID)
                payingIndex.value = i
            }

            else -> {
                // When global mode and the flag are both set, the VPN is stopped and the coroutine
                // waits 1500 ms before any subscription starts.
                if (vm.isglobal.value && vm.needStopVPNForFirebase) {
                    mc.stopVPN()
                    delay(1500)
                }
                //  非wx版，subType 为 0 时发起订阅
                if (vm.subType.value == 0) {
                    mc.startSubscribe(subs[i].subProductID)
                }
            }
        }
    }
}
