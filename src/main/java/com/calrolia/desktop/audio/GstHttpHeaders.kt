package com.calrolia.desktop.audio

import org.freedesktop.gstreamer.Element
import org.freedesktop.gstreamer.Structure

/**
 * Attaches HTTP headers to a source element through its `extra-headers`
 * property, which takes a GStreamer structure.
 *
 * Kept as a pure `headers -> Structure?` mapping plus a guarded `apply`, so the
 * element-bound part is a single property set.
 */
object GstHttpHeaders {
    /**
     * This is both the structure's name and the element property it is set on.
     */
    const val EXTRA_HEADERS = "extra-headers"

    /**
     * The GStreamer structure carrying `headers` as string fields, or `null`
     * when there are none, the structure text fails to parse, or a value does
     * not read back unchanged. Built by parsing a textual structure so the
     * exact value goes through GStreamer's own parsing.
     */
    fun structureFor(headers: Map<String, String>): Structure? {
        // An empty map yields no structure, so applyTo returns false and never sets an empty one.
        if (headers.isEmpty()) return null
        val fields = headers.entries.joinToString(", ") { (name, value) ->
            "$name=(string)\"${escape(value)}\""
        }
        val structure = runCatching {
            // For {"Accept": "a\"b"} this parses `extra-headers, Accept=(string)"a\"b"`; a parse
            // failure becomes null instead of throwing.
            Structure.fromString("$EXTRA_HEADERS, $fields")
        }.getOrNull() ?: return null
        // Every header must read back exactly as given, or no structure is returned.
        val lossless = headers.all { (name, value) ->
            runCatching { structure.getString(name) }.getOrNull() == value
        }
        return structure.takeIf { lossless }
    }

    /**
     * Set `extra-headers` on [source] if `headers` yields a structure. Returns
     * whether the headers were applied — `false` when there are none, they
     * don't round-trip, the source has no such property, or setting it fails.
     */
    fun applyTo(source: Element, headers: Map<String, String>): Boolean {
        val structure = structureFor(headers) ?: return false
        // Only a source that actually declares the property can take headers.
        val hasProperty = runCatching { EXTRA_HEADERS in source.listPropertyNames() }
            .getOrDefault(false)
        // The property is checked only after the headers prove usable.
        if (!hasProperty) return false
        return runCatching {
            // Reports true only when the set call completes without throwing.
            source.set(EXTRA_HEADERS, structure)
            true
        }.getOrDefault(false)
    }

    // GStreamer string-literal escaping: backslash first, then the quote.
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")
}
