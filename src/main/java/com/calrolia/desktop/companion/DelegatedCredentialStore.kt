package com.calrolia.desktop.companion

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Reads/writes the delegated companion-away record file. A corrupt or
 * unreadable file reads as null rather than throwing. Writes go through a
 * tmp file and a rename.
 */
class DelegatedCredentialStore(private val file: File) {

    fun read(): DelegatedCredentialRecord? {
        if (!file.isFile) return null
        return runCatching {
            JSON.decodeFromString<DelegatedCredentialRecord>(file.readText())
        }.getOrNull()
    }

    /** Persist the record; returns whether reading it back gives the same record. */
    fun write(record: DelegatedCredentialRecord): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(JSON.encodeToString(record))
        // renameTo can fail, for example when the target exists; the contents are then copied over
        // in place, which is not atomic.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
        // read() turns any decode error into null, so a partial or mismatched write returns false
        // here.
        read() == record
    }.getOrDefault(false)

    /**
     * Whether the stored record belongs to [deviceId] and matches [serverId].
     * A missing pin on either side matches; otherwise the server ids are
     * compared ignoring case.
     */
    fun mintedHere(deviceId: String, serverId: String?): Boolean {
        val r = read() ?: return false
        if (r.deviceId != deviceId) return false
        return r.serverId == null || serverId == null ||
            r.serverId.equals(serverId, ignoreCase = true)
    }

    companion object {
        const val FILE_NAME = "delegated.json"
        private val JSON = Json {
            // Extra fields in the file are skipped so it still decodes; encodeDefaults writes
            // defaults such as purpose out explicitly.
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

        fun at(paths: CompanionPaths) =
            DelegatedCredentialStore(File(paths.profileDir, FILE_NAME))
    }
}
