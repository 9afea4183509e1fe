package com.calrolia.desktop.companion

/**
 * The kinds of server credential, each with its [wire] name.
 */
enum class ServerCredentialKind(val wire: String) {
    ApiKey("api-key"),
    AppToken("app-token"),
    SignIn("sign-in"),
    Delegated("delegated");

    companion object {
        /** Case-insensitive wire parse after trimming; null for null or anything unrecognised. */
        fun of(wire: String?): ServerCredentialKind? {
            // Example: " App-Token " normalises to "app-token" and yields AppToken, because every
            // wire name is lowercase.
            val norm = wire?.trim()?.lowercase() ?: return null
            for (k in entries) if (k.wire == norm) return k
            return null
        }
    }
}
