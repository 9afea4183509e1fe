package com.calrolia.desktop.update

import com.calrolia.desktop.remote.RemoteConfig
import java.io.File

/**
 * The dev-bench installer hand-off.
 *
 * When [DevInstaller.ENV] is set *and this bench is a dev build* (no
 * [APP_VERSION][com.calrolia.desktop.remote.RemoteConfig.APP_VERSION] stamped), the installer path is
 * handed to the command this names INSTEAD of `msiexec`.
 */
object DevInstaller {

    const val ENV = "CALROLIA_DEV_INSTALLER"

    /**
     * The installer command to run for [msi]: the named command + the installer path when this is a dev
     * bench with [ENV] set, otherwise the real `msiexec /i`. A packaged bench ([appVersion] stamped)
     * always gets `msiexec`, whatever the environment says.
     */
    fun installerCommand(
        msi: File,
        envValue: String? = System.getenv(ENV),
        appVersion: String? = RemoteConfig.APP_VERSION,
    ): List<String> {
        val bench = resolve(envValue, appVersion)
        if (bench != null) {
            println("[dev] $ENV - handing the update to '${bench.joinToString(" ")}' instead of msiexec")
            // The installer path always goes last, after the named command and its arguments.
            return bench + msi.absolutePath
        }
        return listOf("msiexec", "/i", msi.absolutePath)
    }

    /**
     * The parsed dev-bench command, or null when the hand-off does not apply. Pure, so the guard is
     * testable without the environment.
     */
    fun resolve(envValue: String?, appVersion: String?): List<String>? {
        if (appVersion != null) return null                       // a packaged bench: never hands off
        if (envValue == null) return null
        // Split on spaces with blanks dropped, so "  tool  --quiet " gives [tool, --quiet]; quotes
        // are not understood.
        val parts = envValue.trim().split(' ').filter { it.isNotBlank() }
        // A blank or all-space value counts as unset and falls back to msiexec.
        return parts.takeIf { it.isNotEmpty() }
    }
}
