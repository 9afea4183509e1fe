package com.calrolia.desktop.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Orchestrates the desktop's check-download-verify-launch update flow: every desktop
 * install self-updates by downloading the `.msi` directly.
 */
object DesktopUpdater {

    /**
     * The `latest.json` URL. Has a built-in default, but is overridable via the
     * `CALROLIA_LATEST_URL` env var so local dev can point at a test fixture without a rebuild.
     */
    val LATEST_URL: String =
        System.getenv("CALROLIA_LATEST_URL")?.takeIf(String::isNotBlank)
            ?: "https://updates.example/latest.json"

    /**
     * Unknown keys are ignored so that extra fields in latest.json, such as other platforms, don't
     * fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    // -------------------------------------------------------------------------------------
    // Check
    // -------------------------------------------------------------------------------------

    /**
     * Checks whether a newer release is available. Any failure (network, parse, a
     * missing `windows` block) degrades to [UpdateCheck.UpToDate], see [decide]'s KDoc.
     */
    suspend fun check(currentVersion: String): UpdateCheck =
        withContext(Dispatchers.IO) {
            // A null from fetchLatest (non-200 or no windows block) and any thrown error, such as
            // a malformed URL override, both end as UpToDate.
            val latest = runCatching { fetchLatest() }.getOrNull()
                ?: return@withContext UpdateCheck.UpToDate
            decide(currentVersion = currentVersion, latest = latest)
        }

    /**
     * The `latest.json`-says-newer decision, kept pure (no HTTP) so it's trivially testable
     * without a live server.
     *
     * A release listing with a blank `url` or `sha256` can never be installed safely —
     * there's nothing to download, and nothing to hash-verify a download against — so it's
     * treated as "no update" rather than [UpdateCheck.Available], and the caller simply keeps
     * running the current build. Likewise an unparsable version string in either the
     * installed version or `latest.json`'s `version`.
     * [decide] never throws; the safe default on a problem is always "you're fine."
     */
    fun decide(currentVersion: String, latest: WindowsRelease): UpdateCheck {
        val current = Version.parse(currentVersion) ?: return UpdateCheck.UpToDate
        val newer = Version.parse(latest.version) ?: return UpdateCheck.UpToDate
        if (latest.url.isBlank() || latest.sha256.isBlank()) {
            // An unverifiable listing can't be safely installed — see KDoc.
            return UpdateCheck.UpToDate
        }
        // Only a strictly greater version offers an update, so an equal or older listing never
        // triggers a reinstall or downgrade.
        return if (newer > current) UpdateCheck.Available(latest) else UpdateCheck.UpToDate
    }

    private fun fetchLatest(): WindowsRelease? {
        val request = HttpRequest.newBuilder(URI(LATEST_URL))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) return null
        return json.decodeFromString<LatestDocument>(response.body()).windows
    }

    // -------------------------------------------------------------------------------------
    // Download + verify
    // -------------------------------------------------------------------------------------

    /**
     * Downloads the MSI to a temp file and verifies its SHA-256 against [release] before
     * returning a [DownloadResult.Verified] handle to it. A hash mismatch deletes the
     * just-downloaded file immediately and returns [DownloadResult.HashMismatch] — never a
     * "continue anyway" path.
     */
    suspend fun downloadAndVerify(release: WindowsRelease): DownloadResult =
        withContext(Dispatchers.IO) {
            // This is created outside the try, so a failure here propagates to the caller instead
            // of becoming Failed.
            val tempFile = File.createTempFile("Calrolia-${release.version}-", ".msi")
            try {
                val request = HttpRequest.newBuilder(URI(release.url))
                    .timeout(Duration.ofMinutes(10))
                    .GET()
                    .build()
                // ofFile writes whatever body arrives, including an error page, so every
                // non-Verified path below deletes the temp file.
                val response = http.send(request, HttpResponse.BodyHandlers.ofFile(tempFile.toPath()))
                if (response.statusCode() != 200) {
                    tempFile.delete()
                    return@withContext DownloadResult.Failed(
                        "The download server returned ${response.statusCode()}.",
                    )
                }
                val actualSha = sha256Of(tempFile)
                // The listing's hash may be upper- or lower-case; sha256Of always returns
                // lower-case hex, so the comparison ignores case.
                if (!actualSha.equals(release.sha256, ignoreCase = true)) {
                    tempFile.delete()
                    return@withContext DownloadResult.HashMismatch(
                        expected = release.sha256,
                        actual = actualSha,
                    )
                }
                // The hash proves this is the listed file; the Authenticode signature proves who
                // made it. A refused signature deletes the file like a hash mismatch.
                val signature = InstallerSignature.check(tempFile)
                if (signature is InstallerSignature.Verdict.Refused) {
                    tempFile.delete()
                    return@withContext DownloadResult.SignatureRefused(signature.why)
                }
                DownloadResult.Verified(tempFile)
            } catch (t: Throwable) {
                tempFile.delete()
                // This falls back to the exception's class name, then to a fixed message, so
                // Failed always carries some text.
                DownloadResult.Failed(t.message ?: t::class.simpleName ?: "The download failed.")
            }
        }

    fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream. The buffer is never empty, so 0 is not
                // expected.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes two lower-case hex digits, giving a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // -------------------------------------------------------------------------------------
    // Launch
    // -------------------------------------------------------------------------------------

    /**
     * Launches `msiexec` on the [DownloadResult.Verified] MSI and returns
     * [InstallerStart.Running] if the process started (the caller should then quit the app so
     * the installer can replace the files). Returns [InstallerStart.NeverStarted] if `msiexec`
     * can't be started at all, in which case the caller should tell the user and keep running.
     *
     * This hands off to the `.msi` via plain `msiexec /i`, not `/qn` (silent), so the MSI's
     * own UI provides the "Cancel"/progress surface. A dev bench may name another command
     * ([DevInstaller]).
     */
    fun launchInstaller(verified: DownloadResult.Verified): InstallerStart =
        runCatching {
            // start() does not wait for msiexec, so Running only means the process launched, not
            // that the install succeeded. Passing the path as its own argument keeps paths with
            // spaces intact.
            ProcessBuilder(DevInstaller.installerCommand(verified.file)).start()
            InstallerStart.Running
        }.getOrElse { InstallerStart.NeverStarted(it.message ?: "the installer could not be started") }

    /** Mirrors the part of `latest.json` the desktop reads. */
    @Serializable
    private data class LatestDocument(
        val windows: WindowsRelease? = null,
    )
}
