package com.calrolia.desktop.remote

/**
 * Outcome of deciding whether this device covers for the published server.
 */
enum class PublisherHandOver {

    /** Nothing is published on the control plane. */
    NothingPublished,

    /** The published state could not be read; nothing is handed over. */
    Unreadable,

    /** The published server was confirmed as this machine's own; this device covers for it. */
    HandedOver,

    /** The source is published but nothing confirms it is this machine's own. */
    Unconfirmed,
}
