package com.calrolia.desktop.remote

/**
 * The result of disabling remote access, so that a partial teardown is visible
 * rather than silent.
 *
 * @param funnelDown the funnel was taken down.
 * @param scopedUserRemoved the scoped user was removed.
 * @param backendCleared the backend state was cleared.
 */
data class DisableRemoteOutcome(
    val funnelDown: Boolean,
    val scopedUserRemoved: Boolean,
    val backendCleared: Boolean = false,
) {
    /** Every part of the teardown succeeded. */
    val clean: Boolean get() = funnelDown && scopedUserRemoved && backendCleared
}
