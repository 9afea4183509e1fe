/*
 * Tests the watch-from-anywhere feature end to end: enabling it through the paywall, Tailscale
 * sign-in and Funnel approval; pairing viewers; following a moved funnel; re-issuing revoked
 * tokens; teardown on disable and uninstall; the NAS hand-off; the auto-enable ticker; transport
 * detection; watch-state sync; and the reachable-library picker. Each test builds one or more Hubs
 * and Viewers, each with its own preferences file under the per-test TempDir, wired against
 * TestHome's shared Jellyfin server and control plane. setUp points the JVM's trust store at a
 * self-signed certificate generated once, so HTTPS to the localhost funnel works. Because the
 * server and control plane are shared, restore resets the paid flag, the exposure banner, the
 * relays, the scoped accounts and the trust-store properties after every test.
 */
package com.calrolia.desktop.remote

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.ExposureNotice
import com.calrolia.desktop.FunnelEnableAction
import com.calrolia.desktop.LiveMintAction
import com.calrolia.desktop.LiveRecheckAction
import com.calrolia.desktop.ReadyEnableAction
import com.calrolia.desktop.TestHome
import com.calrolia.desktop.UninstallTeardownResult
import com.calrolia.desktop.awayClients
import com.calrolia.desktop.deps
import com.calrolia.desktop.reachableForScopeRow
import com.calrolia.desktop.refreshRemoteAfterDisable
import com.calrolia.desktop.remote.tailscale.WindowsTailscaleCli
import com.calrolia.desktop.remoteSync
import com.calrolia.desktop.requestRemoteLaunch
import com.calrolia.desktop.runUninstallTeardown
import com.calrolia.desktop.syncReachableLibraries
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.RemoteAccess
import com.calrolia.tv.data.ScopedRemoteUser
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.FunnelProbe
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import com.calrolia.tv.source.RemoteAccessVerifier
import com.calrolia.tv.source.RemoteWatchSync
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinMediaCatalog
import com.calrolia.tv.source.jellyfin.JellyfinMediaSessionProvider
import com.calrolia.tv.source.jellyfin.JellyfinSetupFlow
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.WatchStateSyncEngine
import com.calrolia.tv.sync.WatchStateBaselineStore
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okio.Path.Companion.toPath
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.serializer.toUUID
import org.junit.jupiter.api.io.TempDir

/**
 * Watch from anywhere, through the controllers as buildDeps joins them, against TestHome's Jellyfin and control plane and
 * the Tailscale stand-in (stubs/tailscale) on a state file of each test's own. The stand-in's node is called "localhost"
 * and serves its funnels locally with a certificate these tests trust, so https://localhost:8443 reaches the server
 * through the funnel the app published (443 is taken by another serve entry, so the app moves on to 8443).
 */
class RemoteTest {
    /**
     * JUnit gives each test a fresh folder; the tailscale state file, the script and every hub and
     * viewer profile live in it.
     */
    @TempDir
    lateinit var dir: File

    private lateinit var tailscale: StandInTailscale
    /**
     * Every hub made by hub() is kept here, so restore can remove each one's scoped account.
     */
    private val hubs = mutableListOf<Hub>()

    @BeforeTest
    fun setUp() {
        // Each test gets its own tailscale script and state file.
        tailscale = StandInTailscale(dir)
        // Reading FUNNEL_TLS here generates the certificate on first use; HTTPS clients that use
        // the default trust store then accept the funnel's self-signed localhost certificate.
        System.setProperty("javax.net.ssl.trustStore", FUNNEL_TLS.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @AfterTest
    fun restore() = runBlocking<Unit> {
        // Returns the shared control plane to unpaid, so the next test starts at the paywall.
        TestHome.controlPlane.setPaidForTest(false)
        // Clears any exposure banner a test raised.
        ExposureNotice.report(null)
        // Ends the relay processes, so their ports are free for the next test's funnel.
        tailscale.stopRelays()
        // The scoped account lives on the shared server: take it off again.
        for (hub in hubs) runCatching { hub.scope.removeRemoteUser() }
        for (key in listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")) System.clearProperty(key)
    }

    @Test
    fun `turning on stops at the paywall unpaid, goes Live through the funnel once paid, and Check again relights it`() = runBlocking<Unit> {
        val hub = hub()
        // Unpaid, so Enable stops at the paywall.
        ReadyEnableAction(hub.remote)()
        assertIs<RemoteEnableState.Paywall>(hub.remote.state.value)
        assertNull(tailscale.state()["BackendState"], "an unpaid enable never runs Tailscale")

        // 443 is taken by the entry seeded in StandInTailscale.init, so the app publishes on 8443.
        val live = goLive(hub)
        assertEquals(RemoteEnableState.Live("https://localhost:8443", RecordedFunnelCheck.Present, viaBridge = false), live)
        // The funnel proxies to the Jellyfin port on loopback; port() reads it from TestHome's
        // URL.
        assertEquals("http://127.0.0.1:${port(TestHome.jellyfin.url)}", tailscale.funnel(8443)?.get("Proxy")?.jsonPrimitive?.content)
        // The control plane's record carries the same public name.
        assertEquals("localhost:8443", hub.funnelHostname())
        assertTrue(FunnelProbe.answers("localhost:8443/System/Info/Public"), "the public name answers through the funnel")

        // The funnel went away behind the app's back: Check again finds it missing and publishes it again.
        tailscale.dropFunnel(8443)
        // The recheck publishes the missing funnel again and lands back in the same Live state.
        LiveRecheckAction(hub.remote)()
        assertEquals(live, hub.remote.state.value)
        assertNotNull(tailscale.funnel(8443))
    }

    @Test
    fun `turning on waits for Tailscale's sign-in and the tailnet's Funnel approval, or stops when Tailscale is missing`() = runBlocking<Unit> {
        // No executable and a locator that finds none, so Tailscale counts as missing.
        val missing = hub(WindowsTailscaleCli(null, locator = { null }))
        // Paid first, so the result comes from the missing CLI and not from the paywall.
        TestHome.controlPlane.setPaidForTest(true)
        missing.remote.enable()
        assertEquals(RemoteEnableState.TailscaleMissing(), missing.remote.state.value)

        val hub = hub()
        // LoginOnUp false keeps the node signed out, and FunnelAllowed false withholds the
        // tailnet's Funnel approval.
        tailscale.edit { it + ("LoginOnUp" to JsonPrimitive(false)) + ("FunnelAllowed" to JsonPrimitive(false)) }
        // Enable waits for the sign-in, so it runs in its own coroutine on IO while the test polls
        // the state.
        val enabling = launch(Dispatchers.IO) { ReadyEnableAction(hub.remote)() }
        val waiting = awaitState<RemoteEnableState.WaitingForTailscaleLogin>(hub)
        assertEquals("https://login.tailscale.com/a/standin", waiting.loginUrl)
        // The user signs in to Tailscale in the browser; the wait notices and goes on to the funnel.
        tailscale.edit { it + ("BackendState" to JsonPrimitive("Running")) + ("ID" to JsonPrimitive("nSignedIn")) }
        enabling.join()
        val approval = assertIs<RemoteEnableState.WaitingForFunnelEnable>(hub.remote.state.value)
        assertTrue(approval.enableUrl.startsWith("https://login.tailscale.com/f/funnel"))
        // No funnel is published while approval is pending.
        assertNull(tailscale.funnel(8443))

        tailscale.edit { it + ("FunnelAllowed" to JsonPrimitive(true)) }
        // After approval, Enable Funnel publishes it and goes Live.
        FunnelEnableAction(hub.remote)()
        assertIs<RemoteEnableState.Live>(hub.remote.state.value)
    }

    @Test
    fun `a pairing code is minted only while unlocked, and a viewer joins through the funnel with it once`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        // Going unpaid after being Live is enough for minting to be refused.
        TestHome.controlPlane.setPaidForTest(false)
        LiveMintAction(hub.remote)()
        assertEquals(RemoteEnableState.Failed("Unlock watch-from-anywhere first (Enable it here), then pair a device."), hub.remote.state.value)
        TestHome.controlPlane.setPaidForTest(true)
        LiveMintAction(hub.remote)()
        val code = assertIs<RemoteEnableState.PairingCode>(hub.remote.state.value).code

        val viewer = Viewer(File(dir, "viewer"))
        // A wrong code leaves the viewer unpaired and without a session.
        viewer.join.pair("ZZZZ-ZZZZ")
        assertFalse(viewer.join.state.value.paired)
        assertNull(viewer.accounts.sessionToken())

        // The lowercased, space-padded form of the code is still accepted, so pairing trims and
        // ignores case.
        viewer.join.pair(" ${code.lowercase()} ")
        assertTrue(viewer.join.state.value.paired, viewer.join.state.value.message)
        val away = assertNotNull(viewer.prefs.remoteAccess())
        assertEquals("localhost:8443", away.hostname)
        // The viewer is bound to the hub's scoped remote user, not to the owner.
        assertEquals(hub.prefs.scopedRemoteUser()?.userId, away.userId)
        // Pairing resets the viewer's media sessions exactly once.
        assertEquals(1, viewer.sessions.resets)
        assertTrue(viewer.accounts.state.first().signedIn)

        // A code opens one door once.
        val again = Viewer(File(dir, "viewer-2"))
        // A second viewer with the same code is refused: a code is single use.
        again.join.pair(code)
        assertFalse(again.join.state.value.paired)
    }

    @Test
    fun `a viewer away follows the home server's funnel to the address its hub publishes now`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        val viewer = joinedViewer(hub)
        // The funnel moves from 8443 to 10000, and the control plane's record for the home server with it.
        tailscale.dropFunnel(8443)
        // Runs the script directly to publish a funnel on 10000 to the Jellyfin port, then reports
        // the new hostname to the control plane as a hub would.
        assertEquals(0, ProcessBuilder(tailscale.exe.path, "funnel", "--bg", "--yes", "--https=10000", "${port(TestHome.jellyfin.url)}").start().waitFor())
        assertIs<CpResult.Ok<Unit>>(hub.control.reportIngress(hub.accounts.sessionToken()!!, hub.homeServerId(), "nStandIn1CNTRL", "localhost:10000"))

        // A library load makes the viewer pick up the current ingress and store the new hostname.
        viewer.catalog.libraries()
        assertEquals("localhost:10000", viewer.prefs.remoteAccess()?.hostname)
    }

    @Test
    fun `a viewer whose scoped sign-in was revoked loads again with the re-issue its hub fulfilled`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        val viewer = joinedViewer(hub)
        val revoked = viewer.prefs.remoteAccess()!!.token
        // Ending the session that uses the viewer's token revokes that token on the server.
        hub.jellyfin.createApi(TestHome.jellyfin.url, revoked, deviceInfo = DeviceInfo("revoked", "viewer")).sessionApi.reportSessionEnded()
        // Refused, the load asks for a re-issue, which the hub fulfils on its next pass.
        assertFails { viewer.catalog.libraries() }
        // The hub's sweep finds the pending request and issues a new token.
        assertEquals(ReissueSweepOutcome.Fulfilled, hub.remote.fulfilPendingReissues().outcome)

        viewer.catalog.libraries()
        // The retried load stores a token other than the revoked one.
        assertNotEquals(revoked, viewer.prefs.remoteAccess()!!.token)
    }

    @Test
    fun `turning off tears the funnel, the server row and the scoped account down, and warns while the funnel stays up`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        val remoteIsOn = mutableStateOf(true)
        val warning = mutableStateOf<String?>(null)

        // While this file exists, the script fails `funnel … off`.
        tailscale.offFails.createNewFile()
        // A disable that cannot confirm the funnel is down keeps remote shown as on and sets the
        // warning; the funnel is still up.
        refreshRemoteAfterDisable(remoteIsOn, warning) { hub.remote.disableRemote() }
        assertTrue(remoteIsOn.value)
        assertTrue(warning.value!!.contains("could not be confirmed closed"), warning.value)
        assertNotNull(tailscale.funnel(8443))

        tailscale.offFails.delete()
        // The retry succeeds: the funnel, the control-plane hostname and the scoped user are all
        // gone, and the state returns to Ready.
        refreshRemoteAfterDisable(remoteIsOn, warning) { hub.remote.disableRemote() }
        assertFalse(remoteIsOn.value)
        assertNull(warning.value)
        assertNull(tailscale.funnel(8443))
        assertNull(hub.funnelHostname())
        assertNull(hub.prefs.scopedRemoteUser())
        assertEquals(RemoteEnableState.Ready, hub.remote.state.value)
        // Switched off here, the unattended enable leaves it off.
        assertEquals(AutoEnableOutcome.TurnedOff, hub.remote.enableHeadless())
    }

    @Test
    fun `the away link moves to the NAS by the household flag, and enabling here moves it back`() = runBlocking<Unit> {
        // To the NAS: Settings raises the household's desired ingress, which the NAS's hub honours on its next poll.
        assertTrue(TestHome.signIn())
        // Uses the app's shared deps signed in to a fresh account, so this part exercises the real
        // wiring.
        val email = freshEmail()
        deps.remote.sendCode(email)
        deps.remote.verifyCode(TestHome.mailedCode(email))
        try {
            val token = deps.accounts.sessionToken()!!
            // Registers a home server named "NAS" for this account; its id is used for the hub
            // poll below.
            val homeServerId = (deps.control.registerHomeServer(token, "NAS", TestHome.jellyfin.url, deps.prefs.serverId(), "jellyfin")
                as CpResult.Ok).value.homeServerId
            val busy = mutableStateOf(false)
            var refreshedWhileBusy = false
            // The refresh callback sees busy true, and busy is false again once the request
            // finishes.
            requestRemoteLaunch({ refreshedWhileBusy = busy.value }, busy, DesiredIngress.Funnel)
            assertTrue(refreshedWhileBusy)
            assertFalse(busy.value)
            // The control plane now hands the household's Funnel request to that home server's
            // poll.
            assertEquals(DesiredIngress.Funnel, (deps.control.hubPoll(token, homeServerId) as CpResult.Ok).value.desiredIngress)
        } finally {
            // Signs the shared deps out and restarts remote, so later tests see them as before.
            deps.accounts.clear()
            deps.remote.start()
        }

        // Back to this PC: with the yield banked, Enable first asks, and the confirmed enable overrules the yield.
        val hub = hub()
        // Stores a yield to "nas-1", as a hub that handed over the link would.
        hub.prefs.saveHubYield(HubYield.Yielded("nas-1").store())
        val offer = moveHomeServerOffer(hasConnection = true, jellyfinIsHere = false, HubYield.of(hub.prefs.hubYield()))
        assertEquals(MoveHomeServerOffer.AlreadyMoved, offer)
        // With the yield stored, Enable first asks to confirm moving back.
        assertEquals(ReadyPress.ConfirmMoveBack, readyPress(offer))
        goLive(hub)
        // The confirmed enable turns the stored yield into Overruled for the same hub.
        assertEquals(HubYield.Overruled("nas-1"), HubYield.of(hub.prefs.hubYield()))
        assertEquals(MoveHomeServerOffer.Offered, moveHomeServerOffer(true, jellyfinIsHere = false, HubYield.of(hub.prefs.hubYield())))
        // With Jellyfin on this PC the offer is hidden whatever the yield.
        assertEquals(MoveHomeServerOffer.Hidden, moveHomeServerOffer(true, jellyfinIsHere = true, HubYield.None))
    }

    @Test
    fun `the auto-enable ticker honours the household's off and on, refuses when not allowed, and raises the exposure banner`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        val auto = AutoEnableController(hub.remote, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        val transitions = mutableListOf<RemoteTransition>()
        // The collector runs on another thread, so every read and write of transitions is
        // synchronized.
        val watching = launch(Dispatchers.IO) { hub.remote.remoteTransitions.collect { synchronized(transitions) { transitions += it } } }
        val phone = ControlPlaneClient(TestHome.controlPlane.url)
        // A second device of the same account; its name is what requestedBy reports.
        val phoneToken = signInElsewhere(phone, hub.email, "Den phone")
        val homeServerId = hub.homeServerId()
        try {
            phone.setDesiredIngress(phoneToken, homeServerId, DesiredIngress.Off)
            auto.recheck()
            awaitTrue { tailscale.funnel(8443) == null && synchronized(transitions) { transitions.isNotEmpty() } }
            // The transition records that the other device asked, and the hub remembers being
            // turned off.
            assertEquals(RemoteTransition(turnedOn = false, requestedBy = "Den phone"), synchronized(transitions) { transitions.last() })
            assertTrue(hub.prefs.remoteTurnedOff())

            phone.setDesiredIngress(phoneToken, homeServerId, DesiredIngress.Funnel)
            auto.recheck()
            awaitTrue { tailscale.funnel(8443) != null && synchronized(transitions) { transitions.size == 2 } }
            assertEquals(RemoteTransition(turnedOn = true, requestedBy = "Den phone"), synchronized(transitions) { transitions.last() })
            // A successful turn-on leaves no badge.
            assertNull(auto.badge.value)

            // Off again, but Tailscale won't take the funnel down: the banner says so until Try again gets it down.
            tailscale.offFails.createNewFile()
            phone.setDesiredIngress(phoneToken, homeServerId, DesiredIngress.Off)
            auto.recheck()
            // The failing off raises the unconfirmed-exposure banner while the funnel stays up.
            awaitTrue { ExposureNotice.detail.value == EXPOSURE_UNCONFIRMED }
            assertNotNull(tailscale.funnel(8443))
            tailscale.offFails.delete()
            auto.recheck()
            // The next recheck gets the funnel down and clears the banner.
            awaitTrue { ExposureNotice.detail.value == null && tailscale.funnel(8443) == null }

            // "Let your other devices turn remote on and off" switched off: a request to turn on is refused.
            hub.prefs.saveRemoteControlAllowed(false)
            phone.setDesiredIngress(phoneToken, homeServerId, DesiredIngress.Funnel)
            // With control by other devices disallowed, the polled request to turn on is refused
            // by the hub.
            assertEquals(DesiredAction.RefusedByHub, hub.remote.applyDesiredState(hub.remote.pollHub()))
            assertEquals(AutoEnableOutcome.TurnedOff, hub.remote.enableHeadless())
            assertNull(tailscale.funnel(8443))
        } finally {
            watching.cancel()
        }
    }

    @Test
    fun `the transport is LAN while the home server answers, REMOTE away from it, and none without a remote binding`() = runBlocking<Unit> {
        val hub = hub()
        val classifier = TransportClassifier()
        val sessions = CountingSessions()
        // Each call makes a fresh monitor whose start() must classify before returning; cancelling
        // the scope then stops any further work.
        suspend fun detect(): Transport? {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            DesktopTransportMonitor(classifier, hub.prefs, sessions, scope).start()
            scope.cancel()
            return classifier.networkTransport
        }
        // With no remote binding saved, no transport is chosen.
        assertNull(detect())
        hub.prefs.saveRemoteAccess(RemoteAccess("localhost:8443", "scoped-token", null))
        // The home server still answers on its LAN URL, so LAN is chosen, and the change resets
        // sessions once.
        assertEquals(Transport.LAN, detect())
        assertEquals(1, sessions.resets)

        // The server stops answering at home (here: a port nothing listens on), so the way there is the funnel.
        val connection = hub.prefs.connection()!!
        // Port 1 on loopback has no listener, so the home URL fails and REMOTE is chosen, with a
        // second reset.
        hub.prefs.saveConnection("http://127.0.0.1:1", connection.accessToken, connection.userId, connection.serverId)
        assertEquals(Transport.REMOTE, detect())
        assertEquals(2, sessions.resets)
    }

    @Test
    fun `watch state syncs between the owner and the away account over the libraries shared away from home`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        assertTrue(TestHome.signIn())
        val movies = deps.catalog.libraries().first { it.name == "Movies" }.id
        val owner = hub.ownerApi()
        // The test server holds exactly one movie; single() fails otherwise.
        val clip = owner.itemsApi.getItems(recursive = true, includeItemTypes = listOf(BaseItemKind.MOVIE)).content.items.single().id
        val scopedId = hub.prefs.scopedRemoteUser()!!.userId.toUUID()
        val ownerId = hub.prefs.connection()!!.userId.toUUID()
        // Reads the played flag of the clip for the given user through the owner's API.
        suspend fun playedBy(user: java.util.UUID) = owner.userLibraryApi.getItem(clip, user).content.userData?.played == true

        // Nothing shared yet: nothing to sync.
        remoteSync(hub.watchSync)
        // No library is shared away yet, so the sync does nothing and records no sync time.
        assertNull(hub.watchSync.lastSyncedAtMs.value)

        hub.setup.updateReachableLibraries(setOf(movies))
        owner.playStateApi.markPlayedItem(clip)
        remoteSync(hub.watchSync)
        assertNotNull(hub.watchSync.lastSyncedAtMs.value)
        // Once Movies is shared, the owner's played mark reaches the scoped user.
        assertTrue(playedBy(scopedId))

        // The away side un-plays it since the last sync: that side's change wins.
        owner.playStateApi.markUnplayedItem(clip, scopedId)
        remoteSync(hub.watchSync)
        // The scoped user's later un-play reaches the owner, so both end unplayed.
        assertFalse(playedBy(ownerId))
        assertFalse(playedBy(scopedId))
    }

    @Test
    fun `the reachable-library change is saved, and a server refusal reverts the picker with a message`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val movies = deps.catalog.libraries().first { it.name == "Movies" }.id
        val before = deps.setup.reachableLibraries()
        val scoped = deps.prefs.scopedRemoteUser()
        val shown = mutableStateOf<Set<String>?>(null)
        val resetKey = mutableStateOf(0)
        val error = mutableStateOf<String?>(null)
        try {
            // Saves the latest set, Movies, to the server; no error is shown.
            syncReachableLibraries(Mutex(), AtomicReference(setOf(movies)), shown, resetKey, error)
            assertEquals(setOf(movies), deps.setup.reachableLibraries())
            assertNull(error.value)

            // The server refuses (its away account is gone): the stored set comes back and the picker resets.
            deps.prefs.saveScopedRemoteUser(ScopedRemoteUser("0".repeat(32), "Calrolia Remote", "x"))
            val latest = AtomicReference<Set<String>?>(emptySet())
            syncReachableLibraries(Mutex(), latest, shown, resetKey, error)
            assertEquals(setOf(movies), shown.value)
            // On refusal the picker and the pending set go back to the stored set, and resetKey
            // goes from 0 to 1 to redraw the picker.
            assertEquals(setOf(movies), latest.get())
            assertEquals(1, resetKey.value)
            assertEquals("Couldn't update your server, so the change was not saved. Try again in a moment.", error.value)
        } finally {
            // Restores the shared prefs and the shared server's set for later tests.
            deps.prefs.saveScopedRemoteUser(scoped)
            deps.setup.saveReachableLibraries(before)
        }
    }

    @Test
    fun `Settings offers pairing only while a companion holds the link, freshly seen or yielded to`() {
        val now = System.currentTimeMillis()
        // Companion sightings one minute and one hour old; the worked cases below put the
        // freshness cut-off between the two.
        val fresh = java.time.Instant.ofEpochMilli(now - 60_000).toString()
        val stale = java.time.Instant.ofEpochMilli(now - 3_600_000).toString()
        fun door(yield: HubYield, kind: HubKind?, seen: String?) = awayDoorFor(sidecarHoldsAnywhereLink(yield, kind?.wire, seen, now))
        // A yield to another hub means pairing only, with no sighting needed.
        assertEquals(AwayDoor.PairOnly, door(HubYield.Yielded("nas"), null, null))
        assertEquals(AwayDoor.PairOnly, door(HubYield.None, HubKind.Companion, fresh))
        assertEquals(AwayDoor.TurnOn, door(HubYield.None, HubKind.Companion, stale))
        // An overruled yield with a Desktop hub still offers to turn on.
        assertEquals(AwayDoor.TurnOn, door(HubYield.Overruled("nas"), HubKind.Desktop, fresh))
    }

    @Test
    fun `uninstall teardown exits 3 while the funnel stays up, 0 once it is down or nothing is up, 4 on timeout, 5 on failure`() = runBlocking<Unit> {
        val hub = hub()
        goLive(hub)
        val log = mutableListOf<String>()
        // Runs teardown with the hub's controller as the body, logging each line into log.
        fun teardown(timeoutMs: Long = 30_000) = runUninstallTeardown(dir, timeoutMs, { log += it }, { hub.remote })

        tailscale.offFails.createNewFile()
        // Exit 3 while the funnel cannot be confirmed down, and the funnel is still up.
        assertEquals(3, teardown())
        assertNotNull(tailscale.funnel(8443))
        tailscale.offFails.delete()
        assertEquals(0, teardown())
        assertTrue(log.last().endsWith("result=confirmed exit=0"), log.last())
        assertNull(tailscale.funnel(8443))
        // A second run has nothing left to close and still exits 0, logging nothing-to-do.
        assertEquals(0, teardown())
        assertTrue(log.last().endsWith("result=nothing-to-do exit=0"), log.last())

        // A body that takes 10 s against a 100 ms limit gives exit 4.
        assertEquals(4, runUninstallTeardown(dir, 100, { log += it }, body = { delay(10_000); UninstallTeardownResult.Confirmed }))
        // A body that throws gives 5, and the log quotes the exception's class and message.
        assertEquals(5, runUninstallTeardown(dir, 30_000, { log += it }, { error("the profile could not be read") }))
        assertTrue(log.any { it.contains("why=\"IllegalStateException: the profile could not be read\"") })
        // A folder with no profile exits 0 with the default body.
        assertEquals(0, runUninstallTeardown(File(dir, "no-profile"), 30_000, { log += it }))
    }

    // ---- helpers ----

    /** A PC with its own profile, signed in to TestHome's server and to a fresh Calrolia account, wired as buildDeps wires it. */
    private suspend fun hub(cli: com.calrolia.desktop.remote.tailscale.TailscaleCli = WindowsTailscaleCli(tailscale.exe)): Hub {
        // Each hub gets its own folder, hub-0, hub-1, …, in order of creation.
        val hub = Hub(File(dir, "hub-${hubs.size}").apply { mkdirs() }, cli)
        hubs += hub
        // Connects this hub's profile to TestHome's server as admin.
        JellyfinSetupFlow(hub.setup).run {
            selectServer(TestHome.jellyfin.url)
            signInWithPassword("admin", "admin")
        }
        // Signs a fresh account in through the code the control plane sent; a hub must be Ready
        // before any test uses it.
        hub.remote.sendCode(hub.email)
        hub.remote.verifyCode(TestHome.mailedCode(hub.email))
        assertEquals(RemoteEnableState.Ready, hub.remote.state.value)
        return hub
    }

    /** Pays (test-only switch), lets the entitlement guard see it as the app's home does, and presses Enable. */
    private suspend fun goLive(hub: Hub): RemoteEnableState.Live {
        TestHome.controlPlane.setPaidForTest(true)
        // The guard is refreshed so it sees the new paid state before Enable.
        hub.guard.refresh()
        ReadyEnableAction(hub.remote)()
        // The state's text is the failure message if the result is not Live.
        return assertIs<RemoteEnableState.Live>(hub.remote.state.value, hub.remote.state.value.toString())
    }

    /** A viewer joined through [hub]'s live funnel with a pairing code minted there. */
    private suspend fun joinedViewer(hub: Hub): Viewer {
        LiveMintAction(hub.remote)()
        val viewer = Viewer(File(dir, "viewer"))
        viewer.join.pair(assertIs<RemoteEnableState.PairingCode>(hub.remote.state.value).code)
        assertTrue(viewer.join.state.value.paired, viewer.join.state.value.message)
        return viewer
    }

    /**
     * Reified so `is T` can be checked at run time, which needs the function to be inline.
     */
    private suspend inline fun <reified T : RemoteEnableState> awaitState(hub: Hub): T {
        awaitTrue { hub.remote.state.value is T }
        return hub.remote.state.value as T
    }

    /**
     * Polls every 100 ms; withTimeout throws if the condition does not hold within 30 s.
     */
    private suspend fun awaitTrue(condition: () -> Boolean) = withTimeout(30_000) {
        while (!condition()) delay(100)
    }

    private class Hub(dir: File, cli: com.calrolia.desktop.remote.tailscale.TailscaleCli) {
        /**
         * prefs and accounts below share this one preferences file.
         */
        private val store = PreferenceDataStoreFactory.createWithPath(produceFile = { dir.resolve("calrolia.preferences_pb").absolutePath.toPath() })
        val email = freshEmail()
        val prefs = AppPrefs(store)
        val accounts = AccountStore(store)
        val control = ControlPlaneClient(TestHome.controlPlane.url)
        val jellyfin = createJellyfin { clientInfo = ClientInfo("Calrolia test", "1") }
        /**
         * Each client reads the account's current entitlement, not the entitlement at
         * construction.
         */
        private val clients = JellyfinClientProvider(jellyfin, prefs, TransportClassifier()) { accounts.state.first().entitled }
        val scope = LibraryScopeRepository(clients)
        val setup = SetupController(jellyfin, prefs, scope)
        val guard = EntitlementGuard(control, accounts, JellyfinMediaSessionProvider(clients))
        private val baseline = WatchStateBaselineStore(dir.resolve("watch-state-baseline.json"))
        val watchSync = RemoteWatchSync(WatchStateSyncEngine(jellyfin, prefs, scope, baseline, CoroutineScope(SupervisorJob() + Dispatchers.IO)), baseline)
        /**
         * runCatching keeps a failing watch sync from throwing into the controller.
         */
        val remote = RemoteEnableController(
            control = control, accounts = accounts, identity = scope, prefs = prefs,
            reachableForScopeRow = { reachableForScopeRow(prefs) },
            tailscale = cli,
            syncWatchState = { runCatching { remoteSync(watchSync) } },
        )

        /**
         * Finds the control plane's home-server id for this profile's Jellyfin server; !! fails
         * the test if none is registered.
         */
        suspend fun homeServerId(): String =
            (control.accountMe(accounts.sessionToken()!!) as CpResult.Ok).value.homeServerIdFor(prefs.serverId())!!

        suspend fun funnelHostname(): String? =
            (control.remoteStatus(accounts.sessionToken()!!, homeServerId()) as CpResult.Ok).value.funnelHostname

        /**
         * An API client as the owner, on the stored server URL and token.
         */
        suspend fun ownerApi(): ApiClient =
            prefs.connection()!!.let { jellyfin.createApi(it.serverUrl, it.accessToken, deviceInfo = DeviceInfo(prefs.deviceId(), "Calrolia test")) }
    }

    /** A remote viewer's PC: its own profile, joined as buildDeps joins RemoteJoinController, loading as buildDeps joins the provider. */
    private class Viewer(dir: File) {
        /**
         * The folder is created when the store first opens its file.
         */
        private val store = PreferenceDataStoreFactory.createWithPath(produceFile = { File(dir.apply { mkdirs() }, "calrolia.preferences_pb").absolutePath.toPath() })
        val prefs = AppPrefs(store)
        val accounts = AccountStore(store)
        val sessions = CountingSessions()
        val join = RemoteJoinController(ControlPlaneClient(TestHome.controlPlane.url), accounts,
            RemoteAccessVerifier(createJellyfin { clientInfo = ClientInfo("Calrolia viewer", "1") }, prefs), sessions, prefs)
        val catalog = JellyfinMediaCatalog(awayClients(createJellyfin { clientInfo = ClientInfo("Calrolia viewer", "1") }, prefs,
            TransportClassifier(), ControlPlaneClient(TestHome.controlPlane.url), accounts))
    }

    /**
     * Counts reset calls, and reports errors as the throwable's text.
     */
    private class CountingSessions : MediaSessionProvider {
        var resets = 0
        override suspend fun reset() { resets++ }
        override fun connectionErrorMessage(error: Throwable, recovery: ErrorRecovery): String = error.toString()
    }

    /** The Tailscale stand-in on this test's state file; `off-fails` makes `funnel … off` fail as a stuck daemon would. */
    private class StandInTailscale(dir: File) {
        private val stateFile = File(dir, "tailscale-state.json")
        val offFails = File(dir, "off-fails")
        /**
         * If off-fails exists and the third argument is "off", the script prints an error and
         * exits 1. Otherwise it runs stubs/tailscale/tailscale, resolved from the working
         * directory, with this test's state file.
         */
        val exe = File(dir, "tailscale").apply {
            writeText(
                "#!/bin/sh\n" +
                    "[ -e '$offFails' ] && [ \"\$3\" = off ] && { echo 'failed to turn the funnel off' >&2; exit 1; }\n" +
                    "TAILSCALE_STANDIN_STATE='$stateFile' exec '${File("stubs/tailscale/tailscale").absolutePath}' \"\$@\"\n",
            )
            setExecutable(true)
        }

        init {
            // Seeds the node name localhost, the TLS files and a non-funnel serve entry on 443,
            // which keeps 443 taken.
            stateFile.writeText(
                """{"DNSName": "localhost", "Local": {"Cert": "${FUNNEL_TLS.cert}", "Key": "${FUNNEL_TLS.key}"},
                   "Serve": {"443": {"Proxy": "http://127.0.0.1:9", "Funnel": false}}}""",
            )
        }

        fun state(): JsonObject = Json.parseToJsonElement(stateFile.readText()).jsonObject

        /**
         * Rewrites the whole state file with the changed top-level map.
         */
        fun edit(change: (JsonObject) -> Map<String, JsonElement>) = stateFile.writeText(JsonObject(change(state())).toString())

        /**
         * Returns an entry only when its Funnel flag is true, so the seeded 443 entry reads as
         * null.
         */
        fun funnel(port: Int): JsonObject? =
            state()["Serve"]?.jsonObject?.get("$port")?.jsonObject?.takeIf { it["Funnel"]?.jsonPrimitive?.booleanOrNull == true }

        /** The funnel on [port] goes away as Tailscale would drop it: out of the serve config, its relay ended. */
        fun dropFunnel(port: Int) {
            // Reads the entry before removing it, so its relay pid is still known.
            val entry = state().getValue("Serve").jsonObject["$port"]?.jsonObject
            edit { it + ("Serve" to JsonObject(it.getValue("Serve").jsonObject - "$port")) }
            stopRelay(port, entry)
        }

        fun stopRelays() {
            // Returns quietly if the state file cannot be read or has no Serve.
            val serve = runCatching { state()["Serve"]?.jsonObject }.getOrNull() ?: return
            serve.forEach { (port, entry) -> stopRelay(port.toInt(), entry.jsonObject) }
        }

        /** Ends a relay and waits until its port is free again, so the next funnel can listen there. */
        private fun stopRelay(port: Int, entry: JsonObject?) {
            // An entry without a numeric Relay pid has nothing to stop.
            val pid = entry?.get("Relay")?.jsonPrimitive?.longOrNull ?: return
            ProcessHandle.of(pid).ifPresent { it.destroy() }
            // Up to 40 tries 50 ms apart, about 2 s. A refused connect means the port is free;
            // after the last try it returns anyway.
            repeat(40) {
                try {
                    java.net.Socket("127.0.0.1", port).close()
                    Thread.sleep(50)
                } catch (_: java.io.IOException) {
                    return
                }
            }
        }
    }

    /** A self-signed certificate for localhost / 127.0.0.1 (made with the JDK's keytool), its PEM files and a trust store. */
    private class FunnelTls(val cert: File, val key: File, val trustStore: File)

    private companion object {
        const val PASSWORD = "changeit"

        val FUNNEL_TLS: FunnelTls by lazy {
            // Generated once per JVM, on first use, in its own temp folder.
            val tls = Files.createTempDirectory("funnel-tls").toFile()
            val p12 = File(tls, "funnel.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "funnel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", p12.path, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val certificate: Certificate = keys.getCertificate("funnel")
            // The MIME encoder with 64-character lines and "\n" separators gives the usual PEM
            // body layout.
            fun pem(kind: String, der: ByteArray) =
                "-----BEGIN $kind-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $kind-----\n"
            val cert = File(tls, "cert.pem").apply { writeText(pem("CERTIFICATE", certificate.encoded)) }
            // The key's encoded form is written as an unencrypted PEM private key.
            val key = File(tls, "key.pem").apply { writeText(pem("PRIVATE KEY", keys.getKey("funnel", PASSWORD.toCharArray()).encoded)) }
            val trust = File(tls, "trust.p12")
            // The trust store holds only the certificate, as a trusted entry, with no key.
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("funnel", certificate)
                trust.outputStream().use { store(it, PASSWORD.toCharArray()) }
            }
            FunnelTls(cert, key, trust)
        }

        /**
         * Eight random UUID characters give each call an address not yet used on the shared
         * control plane.
         */
        fun freshEmail() = "remote-${UUID.randomUUID().toString().take(8)}@example.com"

        /**
         * Returns -1 for a URL without an explicit port.
         */
        fun port(url: String) = java.net.URI(url).port

        /** Another device of the same account, signed in by its own code; its session token. */
        suspend fun signInElsewhere(control: ControlPlaneClient, email: String, name: String): String {
            // Requests a code for the account and verifies it under its own device name, returning
            // that device's session token.
            control.requestCode(email)
            return (control.verify(email, TestHome.mailedCode(email), name, "android") as CpResult.Ok).value.sessionToken
        }

        /** TestHome's stand-in logs to nowhere, so the code it "mailed" is read from its record of codes sent. */
    }
}
