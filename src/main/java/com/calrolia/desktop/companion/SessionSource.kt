package com.calrolia.desktop.companion

/** Which account a part holds, with the word that names it in [SESSION_SOURCE_ENV]. */
enum class SessionSource(val wire: String) {
    /** Borrowed from the Calrolia server it sits beside. Its account is the server's own account. */
    ServerSession("server"),

    /** An account of this part's own, claimed from the code the Calrolia app shows its owner. */
    OwnClaim("own-claim"),
}
