package com.calrolia.desktop

import java.io.File

/**
 * Desktop profile and download directories.
 *
 * The resolution functions take their input as lambdas so the fallback chain can be tested
 * without mutating the process environment.
 */
object DesktopPaths {
    /**
     * Shared by profileDir and downloadsDir, so renaming it moves both the profile and the
     * downloads.
     */
    const val PROFILE_DIR_NAME = "Calrolia"
    /**
     * Each fallback step applies only when a lookup returns null. The mkdirs result is ignored, so
     * the returned directory may not exist.
     */
    const val DOWNLOADS_DIR_NAME = "downloads"

    // `%APPDATA%\Navarre`, falling back to the user home, then the working directory.
    fun profileDir(
        env: (String) -> String? = { System.getenv(it) },
        userHome: () -> String? = { System.getProperty("user.home") },
    ): File =
        File(env("APPDATA") ?: userHome() ?: ".", PROFILE_DIR_NAME).apply { mkdirs() }

    /**
     * Downloads prefer `%LOCALAPPDATA%\Navarre\downloads`, falling back to `%APPDATA%`, then the
     * user home, then the working directory.
     */
    fun downloadsDir(
        env: (String) -> String? = { System.getenv(it) },
        userHome: () -> String? = { System.getProperty("user.home") },
    ): File =
        File(
            File(env("LOCALAPPDATA") ?: env("APPDATA") ?: userHome() ?: ".", PROFILE_DIR_NAME),
            DOWNLOADS_DIR_NAME,
        ).apply { mkdirs() }
}
