package com.calrolia.desktop

import kotlinx.coroutines.flow.FlowCollector

/** `focused` collector: when the window regains focus, the transport is told it is
 * in the foreground and AutoEnable re-checks. Losing focus does nothing. */
internal object FocusedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Focus loss (false) is ignored; every true emission repeats both calls, in this order.
        if (value) {
            getDeps().transport.onForeground()
            getDeps().autoEnable.recheck()
        }
    }
}
