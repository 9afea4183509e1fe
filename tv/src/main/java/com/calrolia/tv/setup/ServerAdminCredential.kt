package com.calrolia.tv.setup

/** The signed-in administrator's credential on the server. */
data class ServerAdminCredential(val userId: String, val accessToken: String)
