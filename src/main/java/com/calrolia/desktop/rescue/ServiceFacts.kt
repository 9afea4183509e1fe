package com.calrolia.desktop.rescue

/** The server's system service, as observed. */
data class ServiceFacts(
    val name: String,
    val state: ServiceState,
    val startType: ServiceStartType,
    /** The service's data directory, when known. */
    val dataDir: String? = null,
)
