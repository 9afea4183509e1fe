package com.calrolia.desktop.companion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The server-credential ledger: reads the stored connection afresh on every check ([read]) and asks
 * the server whether it still answers for the credential held there. [kindOf] names the kind held;
 * [needsCredential] is true when this box cannot sign itself in and must be handed one.
 */
class ServerCredentialWatch(
    private val read: suspend () -> StoredServerConnection?,
    private val kindOf: () -> ServerCredentialKind?,
    private val needsCredential: () -> Boolean,
) {
    /** Held, Missing or Rejected; a server that gives no answer proves nothing, so the credential stays held. */
    suspend fun verdict(): ServerCredentialVerdict {
        val kind = kindOf()
        val stored = read()?.takeIf { it.serverUrl.isNotBlank() && it.accessToken.isNotBlank() }
            ?: return ServerCredentialVerdict(
                ServerCredentialState.Missing,
                kind,
                if (needsCredential()) {
                    "no server credential is stored, and this box cannot sign in by itself - it needs the server's session handed over"
                } else {
                    "no server credential is stored yet - claiming this box signs it in"
                },
            )
        val good = withContext(Dispatchers.IO) { JellyfinApiKeyDoor.stillGood(stored.serverUrl, stored.accessToken) }
        return if (good == false) {
            ServerCredentialVerdict(ServerCredentialState.Rejected, kind, "the server no longer accepts the credential this box holds")
        } else {
            ServerCredentialVerdict(ServerCredentialState.Held, kind)
        }
    }
}
