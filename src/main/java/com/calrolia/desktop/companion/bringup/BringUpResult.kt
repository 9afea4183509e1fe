/*
 * Holds the outcome of a bring-up and renders it as one line of space-separated key=value pairs.
 * Created, kept and differing libraries appear only as counts, but created libraries are also
 * listed by name and type.
 */
package com.calrolia.desktop.companion.bringup

data class BringUpResult(
    val outcome: BringUpOutcome,
    val bootstrapped: Boolean,
    val created: List<PlannedLibrary>,
    val alreadyCovered: List<String>,
    val mismatches: List<TypeMismatch>,
    val transcodingApplied: Boolean,
    val adminToken: String?,
    val adminUserId: String?,
    val why: String,
) {
    /** One-line summary of the bring-up. */
    fun render(): String = buildString {
        append("calrolia-companion bringup=").append(outcome.name)
        append(" bootstrapped=").append(bootstrapped)
        append(" created=").append(created.size)
        append(" kept=").append(alreadyCovered.size)
        append(" differs=").append(mismatches.size)
        append(" transcoding=").append(transcodingApplied)
        append(" libraries=")
        // For example, two created libraries Movies and Shows give
        // libraries=Movies:<type>,Shows:<type>, where <type> is each library's serialName, and an
        // empty list gives libraries=none.
        append(
            if (created.isEmpty()) "none"
            else created.joinToString(",") { it.name + ":" + it.type.serialName },
        )
        // Keep it on one line: swap quotes and newlines out of the reason.
        append(" why=\"").append(why.replace('"', '\'').replace('\n', ' ')).append('"')
    }
}
