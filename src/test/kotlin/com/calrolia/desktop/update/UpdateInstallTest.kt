/*
 * Drives UpdateInstall with fake download, launch, quit and settle steps. A verified download must
 * be launched before quit runs, and later presses answer AlreadyRunning. A hash mismatch or an
 * installer that never starts must return Failed with a status, leave the stage at Offered and
 * never quit. A null release gives NothingOffered.
 */
package com.calrolia.desktop.update

import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateInstallTest {
    private val release = WindowsRelease(version = "2.0.0", url = "http://127.0.0.1/setup.msi", sha256 = "ab")

    @Test
    fun `a verified download is handed to the installer and only then quits`() = runBlocking {
        // Each fake step appends its own name, so this list records the order in which
        // UpdateInstall called them.
        val order = mutableListOf<String>()
        val install = UpdateInstall(
            download = { order += "download"; DownloadResult.Verified(File("setup.msi")) },
            launch = { order += "launch"; InstallerStart.Running },
            quit = { order += "quit" },
            settle = {},
        )
        assertEquals(Press.Installed, install.press(release))
        assertEquals(listOf("download", "launch", "quit"), order)
        assertEquals(UpdateStage.Handed, install.stage)
        assertEquals(Press.AlreadyRunning, install.press(release))
    }

    @Test
    fun `a wrong checksum or an installer that never starts reopens the button without quitting`() = runBlocking {
        var quits = 0
        // Kept as a var so the same instance can get a verified file on its second press without
        // being rebuilt.
        var result: DownloadResult = DownloadResult.HashMismatch(expected = "ab", actual = "cd")
        val install = UpdateInstall(
            download = { result },
            launch = { InstallerStart.NeverStarted("no msiexec") },
            quit = { quits++ },
            settle = {},
        )
        assertEquals(Press.Failed, install.press(release))
        assertEquals(UpdateCopy.HASH_MISMATCH, install.status)
        assertFalse(install.busy)

        result = DownloadResult.Verified(File("setup.msi"))
        assertEquals(Press.Failed, install.press(release))
        assertTrue(install.status!!.isNotEmpty())
        assertEquals(UpdateStage.Offered, install.stage)
        // Neither failed press may call quit, so the counter must still be zero after both.
        assertEquals(0, quits)
        assertEquals(Press.NothingOffered, install.press(null))
    }
}
