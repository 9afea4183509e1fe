package com.calrolia.desktop.rescue

/** Why no offer is shown. */
enum class NoOfferReason {
    NotInstalled,
    AlreadyRunning,
    Transitioning,
    NoLibraryFolder,
    AmbiguousLibraryFolder,
    CannotTell,
}
