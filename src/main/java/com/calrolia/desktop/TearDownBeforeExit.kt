package com.calrolia.desktop

/**
 * Exposes tearDownBeforeExit as a plain function value for callbacks.
 */
internal val TearDownBeforeExit: () -> Unit = ::tearDownBeforeExit

/**
 * The teardown before the app exits: waits, on the caller's thread, for the work that must finish
 * first (the player's Stopped report, the video engine's close; see [ExitBarrier]), so it is done
 * before exitApplication starts shutting the application scope down. The download queue is brought to
 * rest too, so the next start goes on from where it stopped.
 */
internal fun tearDownBeforeExit() {
    ExitBarrier.await()
    SettleUpAction(deps.downloadRunner)()
}
