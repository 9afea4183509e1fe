package com.calrolia.desktop.rescue

/**
 * What the rescue card renders. Sealed so the card's `when` is exhaustive — adding a state
 * without rendering it will not compile.
 */
public sealed interface RescueUi {
    /** The card stays out entirely. */
    public data object Hidden : RescueUi

    /** The check is still in flight. Renders nothing. */
    public data object Checking : RescueUi

    /**
     * An offer always carries an action label, unlike Problem, where the label may be null.
     */
    public data class Offer(
        val headline: String,
        val body: String,
        val actionLabel: String,
        /** The autostart choice, when there is one to offer. */
        val autostartLabel: String?,
        val autostartNote: String?,
    ) : RescueUi

    /** Someone else's server. */
    public data class WrongServer(
        val headline: String,
        val body: String,
        /** Explains what adopting the server does. */
        val adoptNote: String,
    ) : RescueUi

    /** Information that needs no reply. Carries no action. */
    public data class Note(val headline: String, val body: String) : RescueUi

    /**
     * Carries only a body, with no headline and no action label.
     */
    public data class Working(val body: String) : RescueUi

    /**
     * The note defaults to null, so callers may leave it out.
     */
    public data class Done(val headline: String, val body: String, val note: String? = null) : RescueUi

    /**
     * actionLabel has no default, so each problem must say whether it offers an action.
     */
    public data class Problem(
        val headline: String,
        val body: String,
        /** Label of the card's action; null when there is none. */
        val actionLabel: String?,
        /** Optional extra note shown with the problem. */
        val note: String? = null,
    ) : RescueUi
}
