package com.calrolia.desktop

/**
 * Produced by decideCloseAction.
 */
enum class CloseAction {
    /** Tear down and exit. */
    Quit,

    /** A remote link is up and the operator has not silenced this — ask first. */
    WarnFirst,

    /** Keep running and leave a tray icon. */
    HideToTray,
}
