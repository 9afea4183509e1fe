package com.calrolia.desktop.companion

/**
 * The client's invitation to the genesis plane.
 *
 * @property mayReplace whether the genesis plane may replace a stored credential.
 * @property version the desktop's build version; `"dev"` when not given.
 */
data class DelegatedAsk(val deviceId: String, val mayReplace: Boolean, val version: String = "dev")
