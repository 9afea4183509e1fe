package com.calrolia.desktop.remote

/** Where the household's remote road leads when it isn't this PC; [why] explains each case. */
enum class RoadElsewhere(val token: String, val why: String) {
    /**
     * Tokens are separate from entry names; renaming an entry keeps its token.
     */
    Companion("companion", "the household's row names the Calrolia server beside the media server as its hub, " +
        "and it checked in recently"),

    AnotherNode("another-node", "the household's row names another machine's funnel address, not this PC's"),
}
