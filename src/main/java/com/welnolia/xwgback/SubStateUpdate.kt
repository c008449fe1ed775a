/*
 * Copies subscription fields from the _subs entry whose subProductID equals subID into the model.
 */
package com.welnolia.xwgback

fun updateSubState(subID: String, model: MainViewModel) {
    if (subID == "") {
        model._SubType.value = 0
        model._SubProductID.value = ""
        model._SubEndTime.value = ""
    }
    // Several matches leave the last one's values; no match changes nothing.
    model._subs.value.forEach {
        if (it.subProductID == subID) {
            model._SubType.value = it.subType
            model._SubProductID.value = it.subProductID
            model._SubEndTime.value = it.subEndTime
        }
    }
}
