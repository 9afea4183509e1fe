package com.calrolia.desktop.rescue

import kotlin.text.Regex
import kotlin.text.RegexOption

data class ExecResult(
    val code: Int,
    val out: String,
    val err: String,
) {
    /** sc.exe access denied: exit 5 / "FAILED 5" in out or err. */
    fun isAccessDenied(): Boolean =
        code == 5 ||
            SC_FAILED_5.containsMatchIn(out) ||
            SC_FAILED_5.containsMatchIn(err)

    /** First non-empty line of stderr (or stdout), at most 200 chars. */
    fun detail(): String {
        // Stdout is used only when stderr is blank after trimming.
        val text = err.trim().ifEmpty { out.trim() }
        val first = text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        // When both streams are blank, the exit code is reported instead, e.g. "error 1".
        return first?.take(200) ?: "error $code"
    }

    private companion object {
        /**
         * The word boundaries keep FAILED 50 from matching; letter case is ignored.
         */
        val SC_FAILED_5 = Regex("""\bFAILED\s+5\b""", RegexOption.IGNORE_CASE)
    }
}
