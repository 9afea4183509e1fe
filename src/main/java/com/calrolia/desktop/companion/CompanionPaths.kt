package com.calrolia.desktop.companion

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File

/**
 * Where the companion keeps its state: a profile directory under [configRoot].
 *
 * The root comes from the `--config` argument, then the `CALROLIA_CONFIG` environment variable, and otherwise defaults to `/config`.
 */
@StabilityInferred(parameters = 0)
data class CompanionPaths(val configRoot: File) {
    /** The profile directory under [configRoot]. */
    val profileDir: File get() = File(configRoot, PROFILE_DIR_NAME)

    /** The settings file. */
    val dataStoreFile: File get() = File(profileDir, "calrolia.preferences_pb")

    /** The profile's lock file. */
    val lockFile: File get() = File(profileDir, ".lock")

    /** The watch-state baseline file. */
    val watchStateBaselineFile: File get() = File(profileDir, "watch-state-baseline.json")

    /** The secret key file. */
    val secretKeyFile: File get() = File(profileDir, "calrolia-secret.key")

    /** Make the profile, and prove it can be written. */
    fun prepare(): String? {
        // An existing directory skips mkdirs; a failed mkdirs returns a message instead of
        // throwing.
        if (!profileDir.isDirectory && !profileDir.mkdirs()) {
            return "Calrolia could not create $profileDir. Check that the volume " +
                "mounted at $configRoot exists and is writable by this container."
        }
        // Write a probe file to check the directory really accepts writes.
        val probe = File(profileDir, ".write-probe")
        // Only an exception counts as unwritable; a false result from delete still passes and
        // leaves the probe behind.
        val writable = runCatching {
            probe.writeText("calrolia")
            probe.delete()
        }.isSuccess
        if (!writable) {
            return "Calrolia could not write to $profileDir. Check that the volume " +
                "mounted at $configRoot is writable by this container."
        }
        // Null means the profile is ready.
        return null
    }

    companion object {
        const val PROFILE_DIR_NAME = "Calrolia"
        const val DEFAULT_CONFIG_ROOT = "/config"

        const val CONFIG_ARG = "--config"
        const val CONFIG_ENV = "CALROLIA_CONFIG"

        fun resolve(
            args: Array<String> = emptyArray(),
            env: (String) -> String? = System::getenv,
        ): CompanionPaths {
            // zipWithNext pairs each argument with the one after it, so a trailing --config has no
            // value and is skipped; e.g. ["--config", "/data"] gives /data/Calrolia as the profile.
            val root = args.asList().zipWithNext()
                .firstOrNull { (k, _) -> k == CONFIG_ARG }
                ?.second
                ?.takeIf(String::isNotBlank)
                ?: env(CONFIG_ENV)?.takeIf(String::isNotBlank)
                ?: DEFAULT_CONFIG_ROOT
            return CompanionPaths(File(root))
        }

        /**
         * This location ignores configRoot and --config.
         */
        fun cipherProfileDirFor(
            env: (String) -> String? = System::getenv,
            userHome: () -> String? = { System.getProperty("user.home") },
        ): File {
            // APPDATA if set, else the user's home, else the working directory.
            return File(env("APPDATA") ?: userHome() ?: ".", "Calrolia")
        }
    }
}
