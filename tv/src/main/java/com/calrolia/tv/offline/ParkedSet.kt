package com.calrolia.tv.offline

/** Downloads kept on this computer for another server, or another member of this one. */
data class ParkedSet(
    val serverId: String,
    val userId: String,
    val count: Int,
    val bytes: Long,
    /** Kept for another member of the server this app is connected to now. */
    val sameServer: Boolean,
)
