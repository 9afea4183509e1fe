package com.calrolia.desktop

import java.io.File
import kotlin.system.exitProcess

/**
 * Applies a change by relaunching the desktop app into a fresh process and then quitting
 * this one, rather than changing anything in-process.
 */
internal object BackendRestart {

    /** The app's entry point, used when relaunching from a bare classpath. */
    const val MAIN_CLASS = "com.calrolia.desktop.MainKt"

    /**
     * The argv that relaunches this same app, built from the JVM's own reported paths,
     * or null when those aren't usable, in which case the caller must not relaunch.
     *
     * - Installed: the launcher at [appPath] is the whole command.
     * - Otherwise: the `java` binary under [javaHome], with [classPath] and [mainClass].
     */
    internal fun relaunchCommand(
        appPath: String?,
        javaHome: String?,
        classPath: String?,
        mainClass: String = MAIN_CLASS,
        windows: Boolean = File.separatorChar == '\\',
    ): List<String>? = when {
        // A usable launcher path wins even when java home and classpath are also set; blank counts
        // as absent.
        !appPath.isNullOrBlank() ->
            listOf(appPath)

        // Both values are required. For example, java home "/opt/jdk" gives "/opt/jdk/bin/java"
        // ("java.exe" on Windows), and the classpath stays a single argv element.
        !javaHome.isNullOrBlank() && !classPath.isNullOrBlank() -> listOf(
            File(File(javaHome, "bin"), if (windows) "java.exe" else "java").path,
            "-cp",
            classPath,
            mainClass,
        )

        else -> null
    }

    /**
     * Spawns the replacement, runs [beforeExit], then exits.
     *
     * The spawn is attempted *before* [beforeExit]: if it fails, this method returns and
     * the app keeps running with nothing torn down.
     */
    fun restartNow(beforeExit: () -> Unit) {
        // A jpackage launcher sets jpackage.app-path; a bare classpath run lacks it and falls back
        // to the java binary.
        val command = relaunchCommand(
            appPath = System.getProperty("jpackage.app-path"),
            javaHome = System.getProperty("java.home"),
            classPath = System.getProperty("java.class.path"),
        ) ?: run {
            println("calrolia: this JVM cannot describe how to relaunch itself; not restarting")
            // Returning here skips beforeExit, so the current process stays fully intact.
            return
        }

        // A failed start, such as a missing binary, is caught so it becomes a logged return
        // instead of an exception.
        val spawn = runCatching {
            // The argv runs without a shell, in this process's working directory, so relative
            // paths resolve the same.
            ProcessBuilder(command)
                .directory(File(System.getProperty("user.dir")))
                // The replacement's output is discarded rather than piped to this process.
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply {
                    // Tells the relaunched process that it was started by a restart.
                    environment()["CALROLIA_RESTART_HANDOFF"] = "1"
                }
                .start()
        }
        spawn.exceptionOrNull()?.let {
            println("calrolia: could not start a replacement process (${command.first()}): $it")
        }
        // Leaving here, before teardown, keeps this process usable after a failed spawn.
        if (spawn.isFailure) return

        // The replacement exists now: a failing teardown is logged and this process exits regardless.
        runCatching { beforeExit() }
            .onFailure { println("calrolia: the pre-restart teardown threw, exiting anyway: $it") }
        // Exit code is 0 even when teardown threw, since a replacement is already running.
        exitProcess(0)
    }
}
