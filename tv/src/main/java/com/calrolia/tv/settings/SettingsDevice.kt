package com.calrolia.tv.settings

import kotlinx.serialization.Serializable

/** One signed-in device of the Calrolia account, as the Settings device list shows it; [current] is this PC. */
@Serializable
data class SettingsDevice(
    val sessionId: String,
    val name: String,
    val platform: String? = null,
    val lastSeenAt: String? = null,
    val current: Boolean = false,
)
