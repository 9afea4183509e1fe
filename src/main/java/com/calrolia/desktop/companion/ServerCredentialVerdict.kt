package com.calrolia.desktop.companion

/**
 * kind and why default to null; needsAttention depends on state alone.
 */
data class ServerCredentialVerdict(
    val state: ServerCredentialState,
    val kind: ServerCredentialKind? = null,
    val why: String? = null,
) {
    /** Every state but Held needs attention. */
    val needsAttention: Boolean get() = state != ServerCredentialState.Held
}
