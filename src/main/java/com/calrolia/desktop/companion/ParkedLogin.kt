package com.calrolia.desktop.companion

import java.time.Instant

/**
 * A parked login: the URL to open and when it was parked.
 */
data class ParkedLogin(val url: String, val at: Instant)
