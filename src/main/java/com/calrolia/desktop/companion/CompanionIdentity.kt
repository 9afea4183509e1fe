package com.calrolia.desktop.companion

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.security.SecureRandom

/**
 * This companion's id — a short, stable string kept in the profile directory.
 */
@StabilityInferred(parameters = 1)
object CompanionIdentity {
    const val FILE_NAME = "companion-id"

    // Every id starts with this; a stored value without it is replaced.
    const val PREFIX = "nc"

    /**
     * Returns the id stored in [CompanionPaths.profileDir], or mints and stores a new one.
     *
     * If the new id cannot be saved, it is still returned for this run.
     */
    fun of(paths: CompanionPaths, random: SecureRandom = SecureRandom()): String {
        val file = File(paths.profileDir, FILE_NAME)

        // A missing or unreadable file, or a stored value without the prefix, falls through to
        // minting; trimming drops a trailing newline.
        val stored = runCatching { file.readText().trim() }.getOrNull()
            ?.takeIf { it.startsWith(PREFIX) }
        if (stored != null) return stored

        // Eight random bytes, hex-encoded after the prefix.
        val fresh = ByteArray(8).also(random::nextBytes)
            .joinToString(separator = "") { "%02x".format(it) }
            .let { "$PREFIX$it" }

        // A failed save is ignored, so the next run mints a different id.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(fresh)
        }
        return fresh
    }
}
