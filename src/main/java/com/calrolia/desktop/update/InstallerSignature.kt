package com.calrolia.desktop.update

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Whether a downloaded installer carries a valid Authenticode signature
 * from the expected publisher, as judged by Windows PowerShell.
 *
 * Windows only.
 */
object InstallerSignature {

    /**
     * The exact string the signer's certificate must carry as its
     * common name. Exact, not a prefix.
     */
    const val PUBLISHER_CN = "Example Software Publisher"

    /** Default time allowed for reading the signature; past it, read() returns null. */
    const val READ_TIMEOUT_SECONDS = 60L

    /** What was read off the file. Either part may be absent. */
    data class Reading(val status: String?, val subject: String?)

    /** What to say about it. */
    sealed interface Verdict {
        data object Trusted : Verdict
        data class Refused(val why: String) : Verdict
    }

    /**
     * Turns a reading into a verdict: anything but a valid signature whose
     * signer's common name is [PUBLISHER_CN] is refused.
     */
    fun verdict(reading: Reading?): Verdict {
        if (reading == null) {
            return Verdict.Refused("the signature could not be read")
        }
        // A null status becomes empty, so a missing status is refused too. The match against Valid
        // ignores case and surrounding spaces.
        val status = reading.status?.trim().orEmpty()
        if (!status.equals("Valid", ignoreCase = true)) {
            return Verdict.Refused(
                if (status.isEmpty()) "no signature status" else "the signature is $status",
            )
        }
        // A null subject, a subject with no CN, or an empty CN all end here.
        val cn = commonNameOf(reading.subject) ?: return Verdict.Refused(
            "the signer has no common name",
        )
        // The whole CN must match, with case: a name that differs only in case is refused.
        return if (cn == PUBLISHER_CN) {
            Verdict.Trusted
        } else {
            Verdict.Refused("signed by \"$cn\", not Calrolia")
        }
    }

    /**
     * Pull the CN out of a distinguished name such as
     * `CN=Example, O=Example, L=…`.
     *
     * Values may be written bare, ending at the next comma, or quoted,
     * which is the only way a comma gets to be part of one. Returns null
     * when there is no non-empty CN or the name cannot be parsed.
     */
    internal fun commonNameOf(subject: String?): String? {
        if (subject == null) return null
        var i = 0
        val s = subject.trim()
        if (s.isEmpty()) return null
        while (i < s.length) {
            // Skip separators between pairs. A '+' joins values within one RDN, so it is skipped
            // like a comma.
            while (i < s.length && (s[i] == ',' || s[i] == ' ' || s[i] == '+')) i++
            if (i >= s.length) return null
            val eq = s.indexOf('=', i)
            if (eq < 0) return null
            val key = s.substring(i, eq).trim()
            var j = eq + 1
            while (j < s.length && s[j] == ' ') j++
            val value: String
            if (j < s.length && s[j] == '"') {
                val close = s.indexOf('"', j + 1)
                if (close < 0) return null
                value = s.substring(j + 1, close)
                j = close + 1
            } else {
                // A bare value runs to the next comma. For `O=A, CN=B` the first pass reads O as
                // "A", and the next pass finds CN as "B".
                val comma = s.indexOf(',', j).let { if (it < 0) s.length else it }
                value = s.substring(j, comma).trim()
                j = comma
            }
            if (key.equals("CN", ignoreCase = true)) {
                // The first CN decides. An empty one yields null without looking further.
                return value.ifEmpty { null }
            }
            i = j
        }
        return null
    }

    /**
     * Ask the operating system what it makes of the file. Null when it
     * could not be asked at all or gave no status, which the caller must
     * treat as no. Bounded by [timeoutSeconds].
     */
    fun read(file: File, timeoutSeconds: Long = READ_TIMEOUT_SECONDS): Reading? {
        return try {
            // PowerShell is run by its absolute path under the system directory, not looked up on
            // PATH.
            val system32 = systemDirectory() ?: return null
            val powershell = File(system32, "WindowsPowerShell\\v1.0\\powershell.exe")
            if (!powershell.isFile) return null

            // The file path is passed through an environment variable
            // rather than spliced into the script.
            val script = "\$ErrorActionPreference='Stop'; " +
                "\$s = Microsoft.PowerShell.Security\\Get-AuthenticodeSignature " +
                "-LiteralPath \$env:CALROLIA_SIGNED_FILE; " +
                "[Console]::Out.WriteLine('STATUS=' + \$s.Status); " +
                "if (\$s.SignerCertificate) { " +
                "[Console]::Out.WriteLine('SUBJECT=' + \$s.SignerCertificate.Subject) }"

            // The output goes to a temporary file, deleted afterwards.
            val answer = File.createTempFile("calrolia-signature-", ".txt")
            try {
                val pb = ProcessBuilder(
                    powershell.absolutePath,
                    "-NoProfile",
                    "-NonInteractive",
                    "-NoLogo",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-Command",
                    script,
                ).redirectErrorStream(true).redirectOutput(answer)

                val env = pb.environment()
                val keep = listOf("SystemRoot", "windir", "SystemDrive", "TEMP", "TMP", "USERPROFILE", "LOCALAPPDATA", "APPDATA")
                val kept = keep.associateWith { System.getenv(it) }
                // Only the listed variables are passed on. SystemRoot and PSModulePath are then
                // pinned to the system directory.
                env.clear()
                kept.forEach { (k, v) -> if (v != null) env[k] = v }
                File(system32).parent?.let { env["SystemRoot"] = it }
                env["PSModulePath"] = File(system32, "WindowsPowerShell\\v1.0\\Modules").absolutePath
                env["CALROLIA_SIGNED_FILE"] = file.absolutePath

                val process = pb.start()
                // A run that overstays the timeout is killed and counts as unreadable.
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    return null
                }
                // Error output is merged into the same file. Only the first line starting STATUS=
                // and the first starting SUBJECT= are used.
                val out = answer.readText()

                val status = out.lineSequence()
                    .firstOrNull { it.startsWith("STATUS=") }
                    ?.removePrefix("STATUS=")
                    ?.trim()
                val subject = out.lineSequence()
                    .firstOrNull { it.startsWith("SUBJECT=") }
                    ?.removePrefix("SUBJECT=")
                    ?.trim()
                // Without a STATUS line there is no reading, even if a subject was printed.
                status?.let { Reading(it, subject) }
            } finally {
                answer.delete()
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun check(file: File): Verdict = verdict(read(file))

    private interface Kernel32 : Library {
        fun GetSystemDirectoryW(buffer: CharArray, size: Int): Int
    }

    /**
     * The Windows system directory as reported by GetSystemDirectoryW;
     * null off Windows or when it cannot be read.
     */
    private fun systemDirectory(): String? {
        return try {
            if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return null
            val k32 = Native.load("kernel32", Kernel32::class.java)
            val buf = CharArray(520)
            // Zero means failure. A result at or above the buffer size means the path did not fit.
            val n = k32.GetSystemDirectoryW(buf, buf.size)
            if (n <= 0 || n >= buf.size) null else String(buf, 0, n)
        } catch (e: Throwable) {
            null
        }
    }
}
