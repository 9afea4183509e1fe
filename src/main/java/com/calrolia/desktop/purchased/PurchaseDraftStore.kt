package com.calrolia.desktop.purchased

import com.calrolia.tv.purchased.ingest.PurchasedImport
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Reads and writes the [PurchaseDraft] file. [clear] discards any saved draft.
 * [load] never throws on a missing/unreadable/unknown-version file — any draft
 * it can't understand is treated as "no draft in progress."
 */
class PurchaseDraftStore(private val file: File) {

    private val json = Json {
        // Extra keys in the file don't fail decoding, and encodeDefaults writes version and empty
        // collections explicitly.
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** Returns null for a missing/corrupt/unknown-version file or an empty draft. */
    fun load(): PurchasedImport.Choices? = try {
        if (!file.isFile) {
            null
        } else {
            val decoded = json.decodeFromString(PurchaseDraft.serializer(), file.readText())
            if (decoded.version != PurchaseDraft.CURRENT_VERSION) {
                null
            } else {
                // A decoded draft equal to NONE is reported as null, the same as having no file.
                PurchasedImport.Choices(
                    include = decoded.include,
                    exclude = decoded.exclude,
                    titles = decoded.titles,
                    kinds = decoded.kinds,
                ).takeIf { it != PurchasedImport.Choices.NONE }
            }
        }
    } catch (_: Throwable) {
        null
    }

    /**
     * Persists [choices] as the current review draft. [PurchasedImport.Choices.NONE]
     * clears the draft rather than writing an empty file, so the file only
     * exists while there are choices to resume.
     */
    fun save(choices: PurchasedImport.Choices) {
        if (choices == PurchasedImport.Choices.NONE) {
            clear()
            return
        }
        try {
            val encoded = json.encodeToString(
                PurchaseDraft.serializer(),
                PurchaseDraft(
                    include = choices.include,
                    exclude = choices.exclude,
                    titles = choices.titles,
                    kinds = choices.kinds,
                ),
            )
            file.parentFile?.mkdirs()
            // Writing to a sibling .tmp first means a failed write leaves any existing draft
            // untouched.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(encoded)
            if (file.exists()) file.delete()
            // renameTo behaviour depends on the platform, so on failure the text is written
            // straight to the target instead.
            if (!tmp.renameTo(file)) {
                file.writeText(encoded)
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Saving is best-effort; failures are ignored.
        }
    }

    fun clear() {
        try {
            if (file.exists()) file.delete()
        } catch (_: Throwable) {
        }
        // This is a separate try so that a failed draft delete still removes a leftover .tmp from
        // an interrupted save.
        try {
            val tmp = File(file.parentFile, file.name + ".tmp")
            if (tmp.exists()) tmp.delete()
        } catch (_: Throwable) {
        }
    }
}
