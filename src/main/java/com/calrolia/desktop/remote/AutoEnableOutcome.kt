package com.calrolia.desktop.remote

/**
 * The result of one automatic re-enable attempt.
 */
enum class AutoEnableOutcome {
    /** Re-enable succeeded; watch-away is live. */
    Enabled,
    /** The door is already live — there was nothing for this attempt to do. */
    AlreadyLive,
    /** Another attempt was already in progress. */
    Busy,
    /** Settings says the person turned this off — never contradicted by automatic action. */
    TurnedOff,
    /** No signed-in session to provision against. */
    NeedsSignIn,
    /** Tailscale needs the person to sign in. */
    NeedsTailscaleLogin,
    /** The Tailscale account has not allowed public addresses ("Funnel") yet. */
    NeedsFunnelEnable,
    /** This account is not entitled to away access. */
    NotEntitled,
    /** No account record answers for this machine. */
    NotColocated,
    /** A companion now shares this library outside the home, so this PC stepped back. */
    YieldedToCompanion,
    /** A server was found on the home network but could not be confirmed as this host's own. */
    ServerNotVerified,
    /** This PC still needs its one-time setup before it can turn watch-away on. */
    NeedsSetup,
    /** This server's record is no longer on the account. */
    RecordGone,
    /** No local server reachable to register. */
    NotReady,
    /** Caught failure — the next cycle tries again. */
    Failed,
}
