/*
 * Checks offline downloads end to end against a live server. Each test requests titles through the
 * downloads state held by `deps`, then polls that state's `DesktopDownloadsUi` snapshot until the
 * expected row, message or setting appears. Most tests run inside onPaidPlan, which verifies an
 * e-mailed sign-in code so the account counts as entitled. Afterwards it removes every download,
 * the budget and the account, so the next test starts empty. waitFor and until poll every 20 ms
 * for up to ten seconds, so background downloading, preference saves and server reports are waited
 * for rather than assumed. Files are checked on disk under deps.downloadRoot, and fileOf finds
 * them by item folder and file name.
 */
package com.calrolia.desktop

import com.calrolia.desktop.downloads.DesktopDownloadsUi
import com.calrolia.desktop.player.VlcPlayerState
import com.calrolia.desktop.vlc.VlcRuntime
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.offline.DownloadManager
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflineDownload
import com.calrolia.tv.offline.OfflinePlaybackRepository
import com.calrolia.tv.offline.RequestOutcome
import com.calrolia.tv.offline.asDownloadRequest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class DownloadsTest {
    /**
     * A getter, so each access reads whatever downloads state deps holds at that moment rather
     * than one captured when the test class was built.
     */
    private val state get() = deps.downloadsState
    /**
     * Evaluated on every access, so a polling lambda such as `until { ui.message != null }`
     * rereads the current snapshot on each pass instead of one stale copy.
     */
    private val ui: DesktopDownloadsUi get() = state.state.value
    /**
     * The source file of the Clip title. The finished download must match it byte for byte, and
     * its English .srt subtitle is read from the same folder.
     */
    private val clipFile = File(TestHome.media, "Movies/Clip (2024)/Clip (2024).mp4")

    @Test
    fun `without a paid plan a download is refused with the reason and nothing is kept`() = runBlocking {
        // A plain sign-in without the e-mailed code step that onPaidPlan adds, so the account is
        // not entitled to downloads.
        assertTrue(TestHome.signIn())
        val clip = title("Movies", "Clip")
        // Clears any message left by an earlier test, so the wait below can only be met by this
        // request's refusal.
        state.dismissMessage()
        state.request(clip, deps.catalog.itemDetail(clip))
        until("the refusal shows") { ui.message != null }
        assertEquals(DownloadManager.NOT_ENTITLED, ui.message)
        assertFalse(ui.entitled)
        assertNull(ui.entryFor(clip))
        // Checks the disk as well: nothing named after the item id exists anywhere under the
        // downloads root.
        assertFalse(deps.downloadRoot.walkTopDown().any { it.name == clip })
    }

    @Test
    fun `on a paid plan a title downloads into the downloads folder byte for byte, and a spent budget refuses the next`() = onPaidPlan {
        val clip = title("Movies", "Clip")
        state.request(clip, deps.catalog.itemDetail(clip))
        // takeIf yields null until the entry is COMPLETE, so waitFor keeps polling and then
        // returns the finished OfflineDownload with its file name and subtitle list.
        val done = waitFor("the download completes") { ui.entryFor(clip)?.takeIf { it.state == DownloadState.COMPLETE } }
        assertNull(ui.message)
        val file = fileOf(done)
        // File.startsWith compares whole path components, so the file must really lie inside the
        // downloads root.
        assertTrue(file.startsWith(deps.downloadRoot))
        assertContentEquals(clipFile.readBytes(), file.readBytes())
        // Its text subtitle is kept beside it.
        val srt = File(file.parentFile, done.subtitles.single().fileName)
        // single() also requires that exactly one subtitle was kept, and its text must equal the
        // source folder's English .srt.
        assertEquals(File(clipFile.parentFile, "Clip (2024).en.srt").readText(), srt.readText())

        // A budget of one byte is smaller than any real file, so the next request must be refused
        // on budget grounds.
        SetBudgetBytesFunction(state)(1)
        // Waits for both the saved preference and the UI to show 1. Without this, the request
        // below could race the save and be judged against the old budget.
        until("the budget is saved") { deps.prefs.downloadSettings().budgetBytes == 1L && ui.budgetBytes == 1L }
        val episode = episodes().first()
        state.request(episode, deps.catalog.itemDetail(episode))
        // The refusal is matched only on the word "budget", and the refused episode must get no
        // row at all.
        until("the budget refusal shows") { ui.message?.contains("budget") == true }
        assertNull(ui.entryFor(episode))
        // Asserted right after the call with no wait, so dismissing clears the message at once.
        DismissDownloadMessageFunction(state)()
        assertNull(ui.message)
    }

    @Test
    fun `a row pauses, retries and goes with its used space, settling up holds what waits, and sets stranded by another server are forgotten`() = onPaidPlan {
        // What a server this app was connected to before left behind.
        val stranded = File(deps.downloadRoot, "otherserver/otheruser").apply { mkdirs() }
        // The catalog names another server and user and holds one COMPLETE item of 1,000 bytes.
        // Together with its file under old/, it forms a set that does not belong to the current
        // sign-in.
        File(stranded, "catalog.json").writeText(
            """{"serverId":"otherserver","userId":"otheruser","items":[{"itemId":"old","name":"Old Film","state":"COMPLETE",""" +
                """"quality":"ORIGINAL","requestedAtMs":1,"fileName":"old.mkv","bytesDone":1000}]}""",
        )
        File(stranded, "old/old.mkv").apply { parentFile.mkdirs() }.writeBytes(ByteArray(1_000))

        val episode = episodes().first()
        // Nothing waits yet, so settling up returns 0.
        assertEquals(0, SettleUpAction(deps.downloadRunner)())
        // Queued while the queue is held, as on the way out of the app: it waits.
        assertEquals(RequestOutcome.Queued, deps.downloads.request(deps.catalog.itemDetail(episode).asDownloadRequest(episode, null)))
        // Now the one queued episode is counted, and its row must show QUEUED rather than start
        // downloading.
        assertEquals(1, SettleUpAction(deps.downloadRunner)())
        until("the row shows waiting") { ui.entryFor(episode)?.state == DownloadState.QUEUED }
        // Pausing works on a row that is still queued; the retry below then carries it through to
        // COMPLETE.
        PauseDownloadFunction(state)(episode)
        until("paused") { ui.entryFor(episode)?.state == DownloadState.PAUSED }
        // Retry takes the whole entry rather than the id, so the current entry is read from the
        // UI.
        RetryDownloadFunction(state)(ui.entryFor(episode)!!)
        val done = waitFor("retried to the end") { ui.entryFor(episode)?.takeIf { it.state == DownloadState.COMPLETE } }
        val file = fileOf(done)
        val size = file.length()
        RemoveDownloadFunction(state)(episode)
        until("removed") { ui.entryFor(episode) == null }
        // Its files go before the row, so the used figure shown with the new list no longer counts them.
        assertFalse(file.exists())
        // The used figure must fall strictly below the removed file's size, which shows this file
        // is no longer counted.
        until("the used figure drops") { ui.usedBytes < size }

        // A non-null ask means a parked set was found. Its text counts one download and names the
        // downloads folder.
        val ask = assertNotNull(ui.strandedAsk(deps.downloadRoot.absolutePath))
        assertTrue(ask.startsWith("1 download (") && "in ${deps.downloadRoot.absolutePath} belong to a server" in ask, ask)
        // Forgetting both empties the parked list and deletes the stranded folder from disk.
        ForgetStrandedFunction(state)()
        until("forgotten") { ui.parked.isEmpty() }
        assertFalse(stranded.exists())
    }

    @Test
    fun `the default quality goes with the next download, and keeping the last episode clears the older one`() = onPaidPlan {
        // The two episodes in series order. The finally block puts quality and keep-last back, so
        // later tests download at original quality with every episode kept.
        val (first, second) = episodes()
        try {
            SetDefaultQualityFunction(state)(DownloadQuality.LOW)
            // Waits on both the saved preference and the UI, so both requests below pick up LOW.
            until("the quality is saved") { deps.prefs.downloadSettings().defaultQuality == DownloadQuality.LOW && ui.settings.defaultQuality == DownloadQuality.LOW }
            for (id in listOf(first, second)) state.request(id, deps.catalog.itemDetail(id))
            until("both episodes are kept") { listOf(first, second).all { ui.entryFor(it)?.state == DownloadState.COMPLETE } }
            // A lower quality is a copy the server converts.
            assertEquals(DownloadQuality.LOW, ui.entryFor(second)!!.quality)
            // The converted copy is kept with a .mkv file name.
            assertTrue(ui.entryFor(second)!!.fileName!!.endsWith(".mkv"))
            // Captured now, because the entry disappears once the older episode is cleared and its
            // file could no longer be found.
            val older = fileOf(ui.entryFor(first)!!)

            // Keeping one last episode drops the older completed one: first its row, then its
            // file. The newer episode stays.
            KeepLastEpisodesSetter(state)(1)
            until("the older episode goes") { ui.entryFor(first) == null }
            until("its file is gone") { !older.exists() }
            assertNotNull(ui.entryFor(second))
            assertEquals(1, deps.prefs.downloadSettings().keepLastEpisodes)
        } finally {
            // null means no limit on kept episodes, which the wait confirms in saved preferences.
            KeepLastEpisodesSetter(state)(null)
            until("every episode kept again") { deps.prefs.downloadSettings().keepLastEpisodes == null }
            SetDefaultQualityFunction(state)(DownloadQuality.ORIGINAL)
            until("original quality again") { deps.prefs.downloadSettings().defaultQuality == DownloadQuality.ORIGINAL }
        }
    }

    @Test
    fun `a downloaded title plays from its file, what was watched offline reaches the server, and delete-watched clears it`() = onPaidPlan {
        val clip = title("Movies", "Clip")
        try {
            state.request(clip, deps.catalog.itemDetail(clip))
            val done = waitFor("the download completes") { ui.entryFor(clip)?.takeIf { it.state == DownloadState.COMPLETE } }
            // A real video in place of the copy's bytes, so libVLC has frames to show.
            TestHome.writeVideo(fileOf(done))
            // Resolving the downloaded clip must give a local-file target rather than a server
            // stream.
            val target = deps.playback.resolve(clip, 0, null, null)
            assertTrue(OfflinePlaybackRepository.isLocal(target))
            // A real libVLC player. The finally block closes it even if playback never advances.
            val player = VlcPlayerState.create(VlcRuntime.start())
            try {
                player.openUri(localFileUri(target))
                player.play()
                // sample() runs on each pass before isPlaying and sliderPos are read. A slider
                // above 0 shows playback moved past the start.
                until("the copy's frames advance") { player.sample(); player.isPlaying && player.sliderPos > 0f }
            } finally {
                player.close()
            }

            // A stop reported at 4,000 ms on the local target must reach the server as the clip's
            // resume position.
            deps.playback.reportStopped(target, 4_000)
            until("the server keeps the offline position") { deps.catalog.itemDetail(clip).resumePositionMs == 4_000L }
            // Watched to the end (a file whose length is known) counts as played on the server.
            deps.playback.reportStopped(target.copy(runtimeMs = 100_000), 95_000)
            until("the server marks it played") { deps.catalog.itemDetail(clip).played }
            // pendingReports holds reports not yet delivered. It empties once both have reached
            // the server, while the download itself stays.
            until("nothing more is owed") { deps.downloads.state.value.pendingReports.isEmpty() }
            assertNotNull(ui.entryFor(clip))

            val file = fileOf(done)
            // Turning delete-watched on removes the now-played download, its row first and then
            // its file.
            DeleteWatchedSetter(state)(true)
            until("the watched download goes") { ui.entryFor(clip) == null }
            until("its file is gone") { !file.exists() }
        } finally {
            // Restores the setting and the server's played flag and resume point, so other tests
            // see the clip unwatched.
            DeleteWatchedSetter(state)(false)
            until("delete-watched is off again") { !deps.prefs.downloadSettings().deleteWatched }
            deps.catalog.markUnwatched(clip)
            deps.catalog.clearResume(clip)
        }
    }

    /**
     * Runs [block] signed in to a Calrolia account whose plan the control-plane stand-in was set to call paid,
     * through Settings' own e-mail sign-in; afterwards every download is removed, the account forgotten and the
     * plan unpaid again.
     */
    private fun onPaidPlan(block: suspend () -> Unit) = runBlocking {
        assertTrue(TestHome.signIn())
        // Set before the code is verified, so the entitlement read after verification sees a paid
        // plan.
        TestHome.controlPlane.setPaidForTest(true)
        try {
            deps.remote.sendCode(EMAIL)
            deps.remote.verifyCode(TestHome.mailedCode(EMAIL))
            // Both the account store and the UI must agree, so block never starts before downloads
            // are allowed.
            until("the plan shows as paid") { downloadsEntitled(deps.accounts) && ui.entitled }
            block()
        } finally {
            // Runs even when block fails: every download goes, then the budget, then the account,
            // and the plan is made unpaid.
            RemoveAllDownloadsFunction(state)()
            until("every download is gone") { ui.items.isEmpty() }
            SetBudgetBytesFunction(state)(null)
            until("no budget") { deps.prefs.downloadSettings().budgetBytes == null }
            deps.accounts.clear()
            TestHome.controlPlane.setPaidForTest(false)
        }
    }

    /** The sign-in code the control plane "mailed" to [email]. */
    private suspend fun title(library: String, name: String): String {
        // Finds the library by its display name, then the first item with that exact name on page
        // 0 sorted by name, and returns the item's id.
        val lib = deps.catalog.libraries().first { it.name == library }
        return deps.catalog.items(lib.id, 0, BrowseSort.NameAsc, BrowseFilter.None).items.first { it.name == name }.id
    }

    /** The series' two episodes, first to last. */
    private suspend fun episodes(): List<String> {
        // The series is found by title in the Shows library, and allChildren lists its episodes.
        val show = deps.catalog.itemDetail(title("Shows", "Pilot Show"))
        return deps.catalog.allChildren(show.id, show.itemType).map { it.id }
    }

    /** The file a finished download keeps, somewhere under the downloads folder. */
    private fun fileOf(item: OfflineDownload): File =
        deps.downloadRoot.walkTopDown().first { it.isFile && it.name == item.fileName && it.parentFile.name == item.itemId }

    private companion object {
        /**
         * The same address sends the code and reads it back through TestHome.mailedCode.
         */
        const val EMAIL = "downloads@example.com"
    }
}

/** Waits up to ten seconds for [check] to give something. */
private suspend fun <T : Any> waitFor(what: String, check: suspend () -> T?): T {
    // The deadline is fixed once at the start. Each failing check is followed by a 20 ms delay, so
    // over ten seconds a check runs at most about 500 times.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The check runs before the deadline test, so a result that appears just past the deadline
        // is still returned instead of failing.
        check()?.let { return it }
        if (System.currentTimeMillis() > end) fail("still not so after 10 s: $what")
        delay(20)
    }
}

/** Waits up to ten seconds for [check] to hold. */
private suspend fun until(what: String, check: suspend () -> Boolean) {
    // takeIf turns true into a value and false into null, so waitFor keeps polling until the
    // condition holds.
    waitFor(what) { check().takeIf { it } }
}
