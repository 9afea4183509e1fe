package com.calrolia.desktop

import kotlinx.coroutines.flow.FlowCollector

// On regaining window focus, bring the transport back to the foreground and re-run the auto-enable check.
internal val FocusCollector = FlowCollector<Boolean> { focused ->
    if (!focused) return@FlowCollector
    // Runs only on gaining focus; losing focus skips both steps.
    deps.transport.onForeground()
    // Runs after the transport is foregrounded.
    deps.autoEnable.recheck()
}
