package com.calrolia.desktop.companion

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

import kotlinx.serialization.json.Json

/**
 * The claim store: a single `claim.json` holding only a SHA-256 hash of the client token plus claim metadata.
 *
 * Writes go through a temp file and a rename, and [claim] refuses to overwrite an existing claim.
 */
class ClaimStore(private val file: File) {
    /**
     * The current claim, or `null` when the file is absent, unreadable, malformed, or not a valid version-1 record.
     */
    fun read(): ClaimRecord? {
        if (!file.isFile) return null

        return runCatching { JSON.decodeFromString(ClaimRecord.serializer(), file.readText()) }.getOrNull()
            ?.takeIf { it.version == 1 && it.claimTokenSha256.isNotBlank() }
    }

    /** Whether a valid claim record exists. */
    fun isClaimed(): Boolean = read() != null

    /**
     * Write [record] if nothing is claimed yet.
     *
     * Returns [ClaimWrite.AlreadyClaimed] when a claim exists, [ClaimWrite.Unwritable] when the write fails or the
     * record cannot be read back, and [ClaimWrite.Written] with the record read back otherwise.
     */
    @Synchronized
    fun claim(record: ClaimRecord): ClaimWrite {
        // A claim is never overwritten; only the first one is written.
        if (read() != null) return ClaimWrite.AlreadyClaimed
        file.parentFile?.mkdirs()

        // The temp file sits beside the target so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        val written = runCatching {
            tmp.writeText(JSON.encodeToString(ClaimRecord.serializer(), record))
            // Restrict reading to the owner; a failure here does not fail the write.
            runCatching {
                // Clears read access for everyone, then grants it back to the owner only.
                tmp.setReadable(false, /* ownerOnly = */ false)
                tmp.setReadable(true, /* ownerOnly = */ true)
            }
            // The claim file only appears once its full contents exist in the temp file.
            if (!tmp.renameTo(file)) {
                // Fall back to copying the contents when the rename fails.
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.exceptionOrNull()

        if (written != null) {
            // Removes a leftover temp file so a later attempt starts clean.
            runCatching { tmp.delete() }

            return ClaimWrite.Unwritable(unwritable(detail = written.message))
        }

        // Confirm the write by reading the record back.
        return read()?.let(ClaimWrite::Written) ?: ClaimWrite.Unwritable(unwritable(detail = null))
    }

    private fun unwritable(detail: String?): String {
        val dir = file.parentFile ?: file

        return "Calrolia set your server up but could not save the record of it to $dir" +
            (if (detail.isNullOrBlank()) "" else " ($detail)") +
            ". Check that the folder you mounted for Calrolia's settings exists and is writable by the container, then set it up again."
    }

    /**
     * Whether [presented] is this profile's client token, compared in constant time against the stored hash.
     */
    fun authenticates(presented: String?): Boolean =
        if (presented.isNullOrBlank()) false else authenticates(presented, read())

    /**
     * [authenticates] against a [record] the caller already read.
     */
    fun authenticates(presented: String?, record: ClaimRecord?): Boolean {
        if (presented.isNullOrBlank()) return false
        record ?: return false

        // Only the hash is stored, so the presented token is hashed before comparing.
        return constantTimeEquals(sha256Hex(presented), record.claimTokenSha256)
    }

    companion object {
        const val FILE_NAME = "claim.json"

        private val JSON = Json {
            // Unknown fields in the file are ignored rather than failing the decode.
            ignoreUnknownKeys = true
            // Fields at their default values are still written to the file.
            encodeDefaults = true
            prettyPrint = true
        }

        fun at(paths: CompanionPaths): ClaimStore = ClaimStore(File(paths.profileDir, FILE_NAME))

        /** Lowercase hex SHA-256 of the UTF-8 bytes of [s]. */
        fun sha256Hex(s: String): String = MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

        /**
         * Mint the client credential: 32 bytes of [SecureRandom], hex-encoded.
         */
        fun mintToken(random: SecureRandom = SecureRandom()): String {
            // 32 random bytes encode to a 64-character hex token.
            val bytes = ByteArray(32).also(random::nextBytes)

            // Each byte gives exactly two hex digits, including bytes that are negative as signed
            // values.
            return bytes.joinToString(separator = "") { "%02x".format(it) }
        }

        private fun constantTimeEquals(a: String, b: String): Boolean {
            if (a.length != b.length) return false

            var diff = 0
            // Every character is compared, so the time taken does not depend on where the first
            // mismatch is.
            for (i in a.indices) diff = diff or (a[i].code xor b[i].code)

            return diff == 0
        }
    }
}
