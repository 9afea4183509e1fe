package com.calrolia.desktop.remote

/**
 * What serving this poll's `desired_ingress` means, or `Nothing`. [Adopt] is a turn-on this box
 * has not seen any earlier desire for.
 */
enum class DesiredAction {
    /**
     * Only Adopt, HonourOff and HonourOn bank the stamp; the other two never do.
     */
    Nothing, Adopt, HonourOff, HonourOn, RefusedByHub,
}
