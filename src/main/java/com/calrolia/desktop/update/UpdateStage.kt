package com.calrolia.desktop.update

/**
 * The on-screen life of an update. `Failed` is not a state of its own: a failure always puts the
 * button back to [Offered] with a sentence explaining what happened.
 */
internal enum class UpdateStage {
    /**
     * The starting stage, and the only one in which busy is false.
     */
    Offered,

    /** Download, verify, then launch - as one action. */
    Working,

    /** The installer is running; this instance is on its way out. */
    Handed,
}
