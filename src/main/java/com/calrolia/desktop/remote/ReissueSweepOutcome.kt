package com.calrolia.desktop.remote

/** Why a reissue sweep tick ended the way it did. */
enum class ReissueSweepOutcome {
    /** Nothing to do this tick. */
    Idle,
    /** At least one plan was fulfilled. */
    Fulfilled,
    /** The server reported the work is already in progress. */
    Busy,
    /**
     * ReissueSweep's counts default to zero, so outcomes built without them report no pending,
     * fulfilled or lapsed plans.
     */
    TurnedOff,
    NotReady,
    /** The account is not entitled. */
    NotEntitled,
    NotColocated,
    NeedsSignIn,
    /** Any other error. */
    Failed,
}
