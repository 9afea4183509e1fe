package com.calrolia.desktop.remote

/**
 * What watch-away may do: [TurnOn] (this device drives Tailscale and may change the library's
 * door) or [PairOnly] (a companion holds the door, so this device only pairs to it).
 */
enum class AwayDoor {
    /** This device drives Tailscale and may change the library's door. */
    TurnOn,

    /** A companion holds the door; this device only pairs to it and never changes it. */
    PairOnly,
}
