package com.calrolia.desktop.update

/** What came of pressing Install. */
enum class Press {
    /**
     * A when over Press must cover all four outcomes.
     */
    NothingOffered,
    AlreadyRunning,
    Installed,
    Failed,
}
