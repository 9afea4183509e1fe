package com.calrolia.desktop.remote

/**
 * Why the remote-access link will not come up for this PC. Each names the one thing the user
 * can do; [message] is meant to be shown verbatim.
 */
enum class HubRefusal(val message: String) {
    /** No server is connected yet. */
    NoServer(
        "No server is connected yet - finish setup first.",
    ),
    /** The server's address is not on the home network. */
    NotPrivate(
        "Your server's address isn't on your home network, so Calrolia can't publish it safely " +
            "from this PC. Connect to your server by its home-network address (it usually starts " +
            "with 192.168 or 10.), then try again.",
    ),
    /** The server's address could not be resolved. */
    Unresolvable(
        "Calrolia couldn't work out where your server is on the network. Check the server " +
            "address in Settings, then try again.",
    ),
    /** The server could not be contacted. */
    Unreachable(
        "Calrolia couldn't reach your server to confirm it's yours. Make sure the server is on " +
            "and reachable from this PC, then try again.",
    ),
    /** The contacted host answered with a different server id than this PC expects. */
    ServerIdMismatch(
        "The server answering at that address isn't the one this PC is set up with, so Calrolia " +
            "stopped rather than publish the wrong one. Re-run setup to connect to your server again.",
    ),
    /** This PC has no stored server id to confirm the server against. */
    NoStoredServerId(
        "Calrolia needs to re-check which server this PC belongs to before it can publish one " +
            "that runs on another device. In Settings, choose Change server and sign in again, " +
            "then try again.",
    ),
}
