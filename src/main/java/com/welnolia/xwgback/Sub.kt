/*
 * Subscription record whose title, description and end time can change after construction.
 */
package com.welnolia.xwgback

data class Sub (
    var title: String,
    var description: String,
    val subProductID: String,
    var subEndTime: String,
    val subType: Int
)
