package com.welnolia.xwgback

data class Sub (
    var Title: String,
    var Description: String,
    val SubProductID: String,
    var SubEndTime: String,
    val SubType: Int
)
