package com.calrolia.desktop

/**
 * What an attempt to close the window should do.
 *
 * Hiding to the tray needs both [closeToTray] and [trayAvailable]; without a tray this
 * degrades to the other outcomes. Otherwise a running remote link asks first unless the
 * warning is silenced, and anything else quits.
 */
fun decideCloseAction(
    closeToTray: Boolean,
    trayAvailable: Boolean,
    warningSilenced: Boolean,
    remoteIsOn: Boolean,
): CloseAction = when {
    // Hiding to the tray keeps the app alive, so a running remote link never triggers the warning
    // here.
    closeToTray && trayAvailable -> CloseAction.HideToTray
    // Without a tray, closeToTray has no effect; silencing only matters while the remote link is
    // on.
    remoteIsOn && !warningSilenced -> CloseAction.WarnFirst
    else -> CloseAction.Quit
}
