package com.calrolia.desktop

import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.StarvationRule

import java.util.concurrent.atomic.AtomicBoolean

// Re-arms the starvation rule once per new re-arm step, using a monotonic
// millisecond clock, and clears the fired flag when the rule was re-armed.
internal fun rearmStarvation(
    stepRearms: Int,
    rearmsSeen: IntArray,
    starvation: StarvationRule,
    stepFired: AtomicBoolean,
    target: PlaybackTarget,
) {
    // Acts only when the count grows past the one stored in rearmsSeen[0].
    if (stepRearms > rearmsSeen[0]) {
        rearmsSeen[0] = stepRearms
        val armed = starvation.rearm(System.nanoTime() / 1_000_000)
        // A refused re-arm keeps the fired flag set.
        if (armed) stepFired.set(false)
        println("[away] re-armed after a failed swap: $armed (cap ${target.capBps})")
    }
}
