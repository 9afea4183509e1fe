package com.calrolia.tv.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Where a person is inside Settings, kept across visits so a resumed visit lands where they left. */
object SettingsNav {
    /** The open section inside Settings; null is the top of Settings. */
    var place: String? by mutableStateOf(null)

    /** A resumed visit: the previous place inside Settings stays as it is. */
    fun enter() {
        // Nothing to clear: Settings opens wherever [place] still points.
    }

    /** A fresh visit: Settings opens at its top. */
    fun reset() {
        place = null
    }
}
