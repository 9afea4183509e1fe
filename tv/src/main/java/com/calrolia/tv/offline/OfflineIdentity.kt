package com.calrolia.tv.offline

/** Whose downloads are open: the server and the member signed in to it. Each pair keeps its own set. */
data class OfflineIdentity(val serverId: String?, val userId: String?)
