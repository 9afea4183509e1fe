package com.calrolia.desktop.remote

/** Outcome of an automatic re-enable (see [AutoEnableController]). */
enum class AutoEnableOutcome {
    /**
     * Only NeedsSignIn, NeedsTailscaleLogin and Failed raise the badge in AutoEnableController.
     */
    Enabled,
    AlreadyLive,
    Busy,
    TurnedOff,
    NeedsSignIn,
    NeedsTailscaleLogin,
    NotEntitled,
    NotColocated,
    NotReady,
    Failed,
}
