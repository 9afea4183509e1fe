package com.calrolia.desktop.remote

/**
 * The four situations a PC running Calrolia can be in, as decided by [electHub].
 */
enum class HubRole {
    /** The home server runs on this PC. */
    Colocated,

    /** This PC publishes the home server's address. */
    Publisher,

    /**
     * A desktop whose server box has a companion that owns the server, so the companion
     * publishes it instead of this PC.
     */
    YieldedToCompanion,

    /** The server is published from elsewhere, so this PC stays out of remote access. */
    NotThePublisher;

    /** Whether this role may publish the remote-access link. */
    val mayPublish: Boolean get() = this == Colocated || this == Publisher
}
