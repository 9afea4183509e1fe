package com.calrolia.desktop.remote

/**
 * The per-companion yield marker, serialized as the string
 * `"yielded:<companionId>"` or `"overruled:<companionId>"`. Its ABSENCE is [None].
 * Unknown stored values are tolerated ([of] falls back to [None]) rather than thrown.
 */
sealed interface HubYield {
    /** No marker. */
    data object None : HubYield

    data class Yielded(val companionId: String) : HubYield

    data class Overruled(val companionId: String) : HubYield

    /**
     * The stored string form: `"yielded:<id>"` / `"overruled:<id>"`, or
     * `null` for [None].
     */
    fun store(): String? =
        when (this) {
            // Null marks absence, and of(null) gives None back.
            None -> null
            is Yielded -> "$YIELDED_PREFIX$companionId"
            is Overruled -> "$OVERRULED_PREFIX$companionId"
        }

    companion object {
        const val YIELDED_PREFIX: String = "yielded:"
        const val OVERRULED_PREFIX: String = "overruled:"

        /**
         * Parse a stored value. `null`, blank, an empty companion id, or
         * an unrecognized prefix are all [None] — never a throw.
         */
        fun of(stored: String?): HubYield {
            // Whitespace is trimmed before the prefix check, so " yielded:a " still parses; null
            // or blank returns None at once.
            val raw = stored?.trim()?.takeIf { it.isNotEmpty() } ?: return None
            return when {
                raw.startsWith(YIELDED_PREFIX) -> ofId(raw, YIELDED_PREFIX)?.let { Yielded(it) } ?: None
                raw.startsWith(OVERRULED_PREFIX) -> ofId(raw, OVERRULED_PREFIX)?.let { Overruled(it) } ?: None
                else -> None
            }
        }

        /**
         * The id is trimmed too, so "yielded:  " is None and "yielded: a" becomes Yielded("a"),
         * which store() writes back as "yielded:a".
         */
        private fun ofId(
            raw: String,
            prefix: String,
        ): String? = raw.removePrefix(prefix).trim().takeIf { it.isNotEmpty() }
    }
}
