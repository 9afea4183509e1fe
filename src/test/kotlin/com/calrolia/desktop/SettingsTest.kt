/*
 * Checks that every Settings choice survives a restart. The test saves one set of choices, then
 * starts a second JVM with the same java binary, class path and user.home. That JVM runs
 * SettingsRestartMain, which prints the values it reads back on one line, and the test compares
 * that line. The finally block calls choose again with the other value of each flag and null
 * languages, so the profile does not keep this test's choices.
 */
package com.calrolia.desktop

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The app after a restart: a fresh JVM over the same profile prints what Settings reads back. */
object SettingsRestartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // runBlocking lets the non-suspending main call the suspend reads. exitProcess then ends
        // the child JVM as soon as the line is printed, so the parent's waitFor is not held up by
        // any thread still alive.
        println("READ " + runBlocking { choices() })
        exitProcess(0)
    }
}

/**
 * Reads the eight values in a fixed order, taking the first emission of the two flows. This order
 * is what the expected "READ ..." string in the test relies on.
 */
private suspend fun choices(): String = with(deps.prefs) {
    listOf(
        autoPlayNextEnabled(), skipPromptsEnabled(), volumeNormalization(), personalVideoPreviews(),
        closeToTrayFlow.first(), canControlRemote.first(), audioLanguage(), subtitleLanguage(),
    ).joinToString(",")
}

class SettingsTest {
    /**
     * Three flags are saved as !next and the rest as next. So choose(true, "fra", "deu") reads
     * back as false,false,true,true,true,false,fra,deu.
     */
    private suspend fun choose(next: Boolean, audio: String?, subtitles: String?) {
        saveAutoPlayNext(!next)
        saveSkipPrompts(!next)
        setVolumeNormalization(next)
        savePersonalVideoPreviews(next)
        saveCloseToTray(next)
        saveRemoteControlAllowed(!next)
        saveAudioLanguage(audio)
        setSubtitleLanguage(subtitles)
    }

    @Test
    fun `each Settings choice is saved and read back after a restart`() = runBlocking<Unit> {
        try {
            choose(true, "fra", "deu")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(
                java, "-Duser.home=${System.getProperty("user.home")}", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), SettingsRestartMain::class.java.name,
            ).redirectErrorStream(true).start()
            // Reading the whole output before waitFor drains the pipe, so a chatty child cannot
            // block on a full buffer. stderr is merged in so it shows up in the failure messages.
            val out = process.inputStream.bufferedReader().readText()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), out)
            // Only the first line starting with "READ " is compared, so any log lines the child
            // prints around it do not matter.
            assertEquals("READ false,false,true,true,true,false,fra,deu", out.lineSequence().first { it.startsWith("READ ") }, out)
        } finally {
            choose(false, null, null)
        }
    }
}
