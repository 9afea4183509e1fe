package com.calrolia.desktop.companion

/**
 * One readable server-credential choice.
 *
 *  * [kind] — which credential was chosen.
 *  * [token] — the bearer for that credential.
 *  * [userId] — the associated user id, when known.
 *  * [why] — why this credential was chosen.
 *  * [delegatedDeviceId], [delegatedServerId], [delegatedCreatedUtc] — details of a delegated
 * link, when present.
 */
data class ServerCredentialChoice(
    val kind: ServerCredentialKind,
    val token: String,
    val userId: String?,
    val why: String,
    val delegatedDeviceId: String? = null,
    val delegatedServerId: String? = null,
    val delegatedCreatedUtc: String? = null,
) {
    /** Only the kind and the reason; the token and ids are left out. */
    override fun toString(): String = "ServerCredentialChoice(kind=" + kind.wire + ", why=" + why + ")"
}
