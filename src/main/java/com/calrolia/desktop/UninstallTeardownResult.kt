package com.calrolia.desktop

/**
 * The outcomes of an uninstall teardown, each with its process exit code and
 * the token that names it.
 */
enum class UninstallTeardownResult(val exitCode: Int, val token: String) {
    /**
     * Three outcomes share exit code 0, so only the token tells them apart.
     */
    Confirmed(0, "confirmed"),

    NothingToDo(0, "nothing-to-do"),

    NotThePublisher(0, "not-the-publisher"),

    Unconfirmed(3, "unconfirmed"),

    TimedOut(4, "timed-out"),

    Failed(5, "failed"),
    ;
}
