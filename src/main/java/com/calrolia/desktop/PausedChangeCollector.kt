package com.calrolia.desktop

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each paused state to the latest callback.
 */
internal class PausedChangeCollector<T>(private val pausedChanged: State<(Boolean) -> Unit>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Reads the state on each emit, so a replaced callback takes effect immediately.
        pausedChanged.value(value)
    }
}
