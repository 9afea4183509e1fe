package com.calrolia.desktop.companion

/** Whether the server currently answers for the credential it holds. */
enum class ServerCredentialState(val wire: String) {
    /** A credential is held. */
    Held("held"),

    /** No credential is held. */
    Missing("missing"),

    /** The server no longer accepts the credential that is held. */
    Rejected("rejected"),
}
