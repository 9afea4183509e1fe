package com.calrolia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by Compose state, so readers recompose when it changes; starts false.
 * [block] runs [action] and clears [busy] when it ends, however it ends.
 */
class MutableBusy(private val action: suspend () -> Unit = {}) {
    var busy by mutableStateOf(false)

    suspend fun block() {
        try {
            action()
        } finally {
            busy = false
        }
    }
}
