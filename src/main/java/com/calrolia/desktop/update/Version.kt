package com.calrolia.desktop.update

/**
 * A dotted release version: `"0.1.28"` parses to `[0, 1, 28]`.
 *
 * Compared component-wise, not as strings: lexicographically `"0.1.9" > "0.1.28"`.
 *
 * Comparison is lenient about length - missing components count as zero, so `"1.2"` compares
 * equal to `"1.2.0"`.
 */
internal data class Version(val parts: List<Int>) : Comparable<Version> {

    override fun compareTo(other: Version): Int {
        // "1.2" against "1.2.0" gives a width of 3. The missing third part reads as 0, so the
        // result is 0.
        val width = maxOf(parts.size, other.parts.size)
        for (i in 0 until width) {
            val ours = parts.getOrElse(i) { 0 }
            val theirs = other.parts.getOrElse(i) { 0 }
            if (ours != theirs) return ours.compareTo(theirs)
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** `null` for anything that is not a plain run of dotted digits. */
        fun parse(raw: String?): Version? {
            // Null, empty and whitespace-only input all end up empty here and return null.
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return null
            val segments = text.split('.')
            if (segments.isEmpty()) return null
            val parts = segments.map { segment ->
                if (segment.isEmpty() || !segment.all { it.isDigit() }) return null
                // A segment too large for Int makes toIntOrNull fail, so the whole parse returns
                // null.
                segment.toIntOrNull() ?: return null
            }
            return Version(parts)
        }
    }
}
