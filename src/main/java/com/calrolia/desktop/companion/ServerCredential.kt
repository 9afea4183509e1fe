package com.calrolia.desktop.companion

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission

/**
 * Choose and obtain the credential the daemon names when it calls the Jellyfin wire.
 *
 * When the caller passes a [DelegatedAsk], the ladder first asks the server for a token
 * bound to this companion's own device id. If that door is absent, an api key is minted
 * with the administrator session when the server has an api-key door. Any other
 * outcome holds the session the app handed over, and that fallback says why.
 */
fun chooseServerCredential(
    baseUrl: String,
    adminToken: String,
    adminUserId: String?,
    app: String = "Calrolia away from home",
    log: (String) -> Unit = {},
    delegated: DelegatedAsk? = null,
): ServerCredentialChoice {
    // The ask first. Only an absent door, or a caller that made no ask, falls through
    // to the admin-minted api key; every other delegated outcome holds the session.
    if (delegated != null) {
        // A DoorAbsent rung returns nothing here, so the api-key ladder below runs; Chosen and
        // Fallback both end the call.
        when (val rung = delegatedRung(baseUrl, adminToken, delegated)) {
            is DelegatedRung.Chosen -> {
                logChoice(rung.choice, log)
                return rung.choice
            }
            is DelegatedRung.Fallback -> {
                val fallback = fallback(adminToken, adminUserId, rung.why)
                logChoice(fallback, log)
                return fallback
            }
            DelegatedRung.DoorAbsent -> {}
        }
    }
    // Reached only when no ask was made or the delegated door is absent.
    val door = JellyfinApiKeyDoor.list(baseUrl, adminToken)
    val choice =
        when (door) {
            is JellyfinApiKeyDoor.Door.Absent ->
                fallback(adminToken, adminUserId, "this server has no api-key door (${door.status}), so the session the app handed over is held")
            is JellyfinApiKeyDoor.Door.Unknown ->
                fallback(adminToken, adminUserId, "the api-key door could not be read (${door.why}), so the session the app handed over is held")
            is JellyfinApiKeyDoor.Door.Present -> {
                val minted = JellyfinApiKeyDoor.mint(baseUrl, adminToken, app)
                when {
                    minted == null ->
                        fallback(adminToken, adminUserId, "this server has an api-key door but would not give one, so the session the app handed over is held")
                    // The minted key is probed before use; a key that fails the probe is dropped
                    // and the app session kept.
                    !JellyfinApiKeyDoor.usableAsAdministrator(baseUrl, minted.token) ->
                        // A key that cannot act as administrator is of no use here.
                        fallback(adminToken, adminUserId, "this server minted an api key but it cannot act as an administrator on it, so the session the app handed over is held")
                    else ->
                        ServerCredentialChoice(
                            kind = ServerCredentialKind.ApiKey,
                            token = minted.token,
                            userId = adminUserId,
                            why = "this server has an api-key door, so this part minted one of its own and discarded the session the app handed over",
                        )
                }
            }
        }
    logChoice(choice, log)
    return choice
}

/** Log which credential was chosen and why. */
private fun logChoice(choice: ServerCredentialChoice, log: (String) -> Unit) {
    log("calrolia-companion credential=${choice.kind.wire} why=${ReconcileLoop.quote(choice.why)}")
}

/** Hold the session the app handed over, with the reason no other credential was taken. */
private fun fallback(adminToken: String, adminUserId: String?, why: String): ServerCredentialChoice =
    ServerCredentialChoice(ServerCredentialKind.AppToken, adminToken, adminUserId, why)

/**
 * Try the ask: mint a credential under this companion's own device id, and turn each
 * answer of the door into a rung whose fallback `why` names what the door said.
 */
fun delegatedRung(baseUrl: String, adminToken: String, ask: DelegatedAsk): DelegatedRung =
    when (val mint = DelegatedTokenDoor.mint(baseUrl, adminToken, ask.deviceId, false, ask.version)) {
        is DelegatedTokenDoor.Mint.Minted -> delegatedRungMinted(baseUrl, mint)
        is DelegatedTokenDoor.Mint.Absent -> DelegatedRung.DoorAbsent
        // Any later DoorAbsent would not return here: after a DeviceInUse every outcome is Chosen
        // or Fallback, so the api-key ladder never runs.
        DelegatedTokenDoor.Mint.DeviceInUse ->
            if (!ask.mayReplace) {
                // Someone already holds the id; it is replaced only when the caller allows it.
                DelegatedRung.Fallback("another holder already has a credential under this companion's id (${ask.deviceId}), so it was not replaced and the session the app handed over is held")
            } else {
                // The second mint passes true to replace the existing holder, and is tried once
                // only.
                when (val again = DelegatedTokenDoor.mint(baseUrl, adminToken, ask.deviceId, true, ask.version)) {
                    is DelegatedTokenDoor.Mint.Minted -> delegatedRungMinted(baseUrl, again)
                    else -> DelegatedRung.Fallback("this companion's earlier credential could not be rotated ($again), so the session the app handed over is held")
                }
            }
        is DelegatedTokenDoor.Mint.Refused -> {
            // A missing word leaves detail empty, so the reason reads "(status)" with no trailing
            // space.
            val detail = mint.word?.let { " $it" } ?: ""
            DelegatedRung.Fallback("the server refused a credential of this companion's own (${mint.status}$detail), so the session the app handed over is held")
        }
        is DelegatedTokenDoor.Mint.Unknown ->
            DelegatedRung.Fallback("the server could not mint a credential of this companion's own (${mint.why}), so the session the app handed over is held")
    }

/**
 * The chosen credential takes its user id, device id and server id from the mint answer, not from
 * the caller's adminUserId.
 */
private fun delegatedRungMinted(baseUrl: String, m: DelegatedTokenDoor.Mint.Minted): DelegatedRung =
    if (!JellyfinApiKeyDoor.usableAsAdministrator(baseUrl, m.token)) {
        DelegatedRung.Fallback("this server minted a credential under this companion's own id but it cannot act as an administrator, so the session the app handed over is held")
    } else {
        DelegatedRung.Chosen(
            ServerCredentialChoice(
                kind = ServerCredentialKind.Delegated,
                token = m.token,
                userId = m.userId,
                why =
                    "this server minted a credential under this companion's own device id (${m.deviceId}), so the session the app handed over is dropped" +
                        if (m.replaced > 0) " (it rotated this companion's earlier one)" else "",
                delegatedDeviceId = m.deviceId,
                delegatedServerId = m.serverId,
                delegatedCreatedUtc = m.createdUtc,
            ),
        )
    }

/**
 * Owner-only read/write on a file holding a credential. POSIX systems get the mode
 * bits; elsewhere the java.io.File permission flags are narrowed to the owner.
 * Failures are ignored.
 */
fun restrictToOwner(file: File) {
    // runCatching swallows every failure. The returns inside leave restrictToOwner itself, because
    // runCatching is inline.
    runCatching {
        // A missing path or a directory is left untouched.
        if (!file.isFile) return
        val path = file.toPath()
        val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java)
        if (posix != null) {
            // This replaces the whole permission set, so the file ends at mode 0600 whatever it
            // had before.
            Files.setPosixFilePermissions(
                path,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
            return
        }
        // Clear for everyone first, then grant the owner. The owner-only setters add the owner bit
        // and never remove group or other bits, so reversing these steps leaves the file open.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
    }
}

/**
 * Owner-only on a directory holding a credential: the directory wants the execute bit a
 * file does not, or the owner cannot open anything in it. Failures are ignored.
 */
fun restrictDirectoryToOwner(dir: File) {
    runCatching {
        // A missing path or a plain file is left untouched.
        if (!dir.isDirectory) return
        val path = dir.toPath()
        val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java)
        if (posix != null) {
            // This replaces the whole set, so the directory ends at mode 0700.
            Files.setPosixFilePermissions(
                path,
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                ),
            )
            return
        }
        // Same order as for files: clear all three bits for everyone, then give them back to the
        // owner alone.
        dir.setReadable(false, false)
        dir.setWritable(false, false)
        dir.setExecutable(false, false)
        dir.setReadable(true, true)
        dir.setWritable(true, true)
        dir.setExecutable(true, true)
    }
}
