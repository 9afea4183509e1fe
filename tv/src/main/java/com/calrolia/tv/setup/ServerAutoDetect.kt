package com.calrolia.tv.setup

/** Recognises the kind of server behind an address. */
object ServerAutoDetect {
    /** Whether the server's product name marks a Calrolia server (which refuses a blank password). */
    fun isCalroliaServer(productName: String?): Boolean = productName?.contains("calrolia", ignoreCase = true) == true
}
