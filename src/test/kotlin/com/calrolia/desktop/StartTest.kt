/*
 * Covers three parts of the desktop start. First, the close decision, checked directly and after a
 * saved Quit choice. Second, the navigation stack, driven through the same open and back functions
 * the main screen uses on one shared state list. Third, the wiring of deps after sign-in: profile
 * folder, preferences file, server session and control-plane client.
 */
package com.calrolia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.remote.CpResult
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StartTest {
    @Test
    fun `closing hides to the tray, warns while remote access is on until Quit is ticked "Don't ask again", or quits`() {
        // The tray wins even over a live remote link; without a tray the close-to-tray setting does nothing.
        assertEquals(CloseAction.HideToTray, decideCloseAction(closeToTray = true, trayAvailable = true, warningSilenced = false, remoteIsOn = true))
        // Without a tray, a live remote link warns first. When the warning is silenced or remote
        // is off, closing quits.
        assertEquals(CloseAction.WarnFirst, decideCloseAction(closeToTray = true, trayAvailable = false, warningSilenced = false, remoteIsOn = true))
        assertEquals(CloseAction.Quit, decideCloseAction(closeToTray = false, trayAvailable = true, warningSilenced = true, remoteIsOn = true))
        assertEquals(CloseAction.Quit, decideCloseAction(closeToTray = false, trayAvailable = true, warningSilenced = false, remoteIsOn = false))

        // "Don't ask again" + Quit: the next start reads the warning as silenced and quits without asking.
        runBlocking {
            try {
                // After the saved Quit choice the warning reads as silenced, so even with remote
                // on the decision is Quit. finally unsilences it so other tests still see the
                // warning.
                ComposableSingletonsMainKt.saveQuitChoice()
                assertEquals(CloseAction.Quit, decideCloseAction(deps.prefs.closeToTrayFlow.first(), trayAvailable = false,
                    warningSilenced = deps.prefs.quitWarningSilenced(), remoteIsOn = true))
            } finally {
                deps.prefs.saveQuitWarningSilenced(false)
            }
        }
    }

    @Test
    fun `the back stack opens each screen once, goes back toward Home and never past it`() = runBlocking<Unit> {
        val stack = mutableStateListOf<Nav>(Nav.Home)
        val drill = mutableStateListOf(FolderEntry("f1", "Folder", null))
        val category = mutableStateOf<String?>(null)
        val restore = mutableStateOf<String?>("old")

        // A second category while browsing replaces the first instead of stacking another Browse.
        ComposableSingletonsMainKt.openBrowse(drill, stack, category, restore, "movies")
        ComposableSingletonsMainKt.openBrowse(drill, stack, category, restore, "shows")
        assertEquals("shows", category.value)
        assertTrue(drill.isEmpty())
        assertNull(restore.value)

        onOpenBrowseItem(stack, restore, "m1")
        assertEquals("m1", restore.value)
        // Pushes a Player for m1 at 1,500 ms over its Detail.
        onPlay(this, stack, "m1", 1_500, null)
        // Nothing to read, no photos: nothing is pushed.
        onRead(stack, 0, null)
        onOpenPhoto(stack, restore, emptyList(), "p1")
        // Two Settings opens leave a single Settings entry at the top.
        onOpenSettings(stack, false)
        onOpenSettings(stack, true)
        assertEquals(listOf(Nav.Home, Nav.Browse, Nav.Detail("m1"), Nav.Player("m1", 1_500), Nav.Settings), stack.toList())

        // Four pops reach Home. A fifth returns false and leaves Home in place.
        repeat(4) { assertTrue(ComposableSingletonsMainKt.popBack(stack)) }
        assertFalse(ComposableSingletonsMainKt.popBack(stack))
        assertEquals(listOf<Nav>(Nav.Home), stack.toList())
    }

    @Test
    fun `the start builds deps on the profile folder, signed in to the server and pointed at the control plane`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        SessionReset(deps.source)().getOrThrow()
        // The profile folder is Calrolia under user.home, and the sign-in has written its
        // preferences file there.
        val profile = File(System.getProperty("user.home"), "Calrolia")
        assertEquals(profile, DesktopPaths.profileDir())
        assertTrue(File(profile, "calrolia.preferences_pb").isFile)
        assertEquals(TestHome.jellyfin.url, deps.setup.connection()?.serverUrl)
        assertEquals("admin", deps.catalog.currentUserName())
        // An Ok from requestCode shows deps.control talks to the control plane TestHome started.
        assertIs<CpResult.Ok<Unit>>(deps.control.requestCode("start@example.com"))
    }
}
