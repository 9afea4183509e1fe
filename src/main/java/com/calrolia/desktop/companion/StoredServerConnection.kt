/*
 * Holds a server URL and access token; equality compares both fields.
 */
package com.calrolia.desktop.companion

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class StoredServerConnection(
    val serverUrl: String,
    val accessToken: String,
)
