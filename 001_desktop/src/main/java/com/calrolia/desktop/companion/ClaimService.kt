package com.calrolia.desktop.companion

/**
 * Constants, so every companion claim reports the same label and platform.
 */
const val COMPANION_DEVICE_LABEL = "Calrolia on your server"
const val COMPANION_PLATFORM = "companion"
