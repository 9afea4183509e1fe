package com.calrolia.tv.server

/** Who a server says it is: its id, name, version and product. */
data class ServerIdentity(val serverId: String?, val name: String?, val version: String?, val productName: String?)
