package com.calrolia.desktop.vlc

import java.io.File
import java.net.URI

/**
 * Converts a `file:` MRL back to a local path, keeping a Windows drive colon
 * (`file:///D:/clips/a.mkv` → `D:\clips\a.mkv`). Non-file MRLs yield `null`.
 */
object VlcMrl {
    /** Local filesystem path for a `file:` MRL, else `null`. */
    fun localPathOf(mrl: String): String? {
        // The scheme check ignores case, and other schemes return null before any parsing.
        if (!mrl.startsWith(FILE_SCHEME, ignoreCase = true)) return null
        // File(URI) rejects URIs with an authority or query, so the raw URI path is the fallback.
        // A malformed MRL yields null.
        return runCatching { File(URI(mrl)).path }
            .getOrElse { runCatching { URI(mrl).path }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?.let { path ->
                // A URI path keeps a leading `/` before a drive letter (`file:///D:/…` → "/D:/…");
                // drop it to get the absolute `D:/…` form.
                val normalized = if (path.length > 2 && path[0] == '/' && path[2] == ':') path.substring(1) else path
                // For example, "D:/clips/a.mkv" becomes "D:\clips\a.mkv".
                if (File.separatorChar == '\\') normalized.replace('/', '\\') else normalized
            }
    }

    private const val FILE_SCHEME = "file:"
}
