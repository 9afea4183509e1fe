package com.calrolia.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.desktop.remote.SignInStage
import com.calrolia.desktop.remote.UpResult
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountDevices
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.EntitlementReading
import com.calrolia.tv.settings.SettingsDevice
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinMediaSessionProvider
import com.calrolia.tv.source.jellyfin.JellyfinSetupFlow
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import java.io.File
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.junit.jupiter.api.io.TempDir
import stubs.controlplane.ControlPlaneStandIn
import stubs.jellyfin.JellyfinStandIn

class AccountTest {
    /**
     * JUnit gives each test a new directory; only the paywall test uses it, for a preferences file
     * kept apart from the store behind `deps`.
     */
    @TempDir
    lateinit var dir: File


    @BeforeTest
    fun startTheHome() {
        // Fails the test at once if TestHome's server sign-in does not succeed, rather than
        // letting a later assertion fail for an unrelated reason.
        assertTrue(TestHome.signIn())
    }

    @AfterTest
    fun leaveDepsSignedOutOfTheAccountAndSignedInToTheServer() = runBlocking<Unit> {
        // Clearing the account drops any session a test saved, and the sign-in restores the server
        // connection that the delete test removes.
        deps.accounts.clear()
        deps.remote.start()
        assertTrue(TestHome.signIn())
    }

    @Test
    fun `sign in by e-mailed code refuses a wrong code and saves the session for the right one`() = runBlocking<Unit> {
        val email = freshEmail()
        deps.remote.sendCode(email)
        assertEquals(SignInStage.Code, (deps.remote.state.value as RemoteEnableState.SignIn).stage)

        // A made-up code: the state stays in SignIn with an error and no session token is stored.
        deps.remote.verifyCode("12345")
        val refused = assertIs<RemoteEnableState.SignIn>(deps.remote.state.value)
        assertNotNull(refused.error)
        assertNull(deps.accounts.sessionToken())

        // The code the plane actually sent; afterwards the account is signed in but not entitled,
        // and the plane accepts the stored token.
        deps.remote.verifyCode(TestHome.mailedCode(email))
        assertEquals(RemoteEnableState.Ready, deps.remote.state.value)
        val account = deps.accounts.state.first()
        assertTrue(account.signedIn)
        assertEquals(email, account.email)
        assertFalse(account.entitled)
        assertIs<CpResult.Ok<*>>(deps.control.accountMe(deps.accounts.sessionToken()!!))
    }

    @Test
    fun `sign out tears the remote down first, then ends the session on the plane and here`() = runBlocking<Unit> {
        val token = signInDeps(freshEmail())
        val devices = mutableStateOf<List<SettingsDevice>?>(emptyList())
        // Set inside the teardown callback, so matching `token` proves the remote is torn down
        // while the session still exists.
        var tokenDuringTearDown: String? = null

        signOutAndClear({ tokenDuringTearDown = deps.accounts.sessionToken() }, devices)

        assertEquals(token, tokenDuringTearDown)
        assertNull(deps.accounts.sessionToken())
        assertFalse(deps.accounts.state.first().signedIn)
        assertNull(devices.value)
        // The old token now gets 401, so the session ended on the plane and not only in the local
        // store.
        assertEquals(401, (deps.control.accountMe(token) as CpResult.Error).status)
    }

    @Test
    fun `deleting the account clears everything and opens the wizard, a refused delete keeps it all`() = runBlocking<Unit> {
        val showWizard = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        var wentHome = 0

        // A session the plane no longer knows: the delete is refused and nothing here is cleared.
        deps.accounts.saveSession("acct-gone", "token-the-plane-never-issued", "gone@example.com", entitled = false)
        // The plane refuses this delete, so an error is shown, the wizard stays closed and the
        // session and server connection are kept; `wentHome` stays 0.
        deleteAccountAndReset({}, { wentHome++ }, showWizard, error)
        assertNotNull(error.value)
        assertFalse(showWizard.value)
        assertNotNull(deps.accounts.sessionToken())
        assertNotNull(deps.setup.connection())

        // Reset so that the check after the second delete judges only that call.
        error.value = null
        val token = signInDeps(freshEmail())
        var tornDown = false
        deleteAccountAndReset({ tornDown = true }, { wentHome++ }, showWizard, error)
        assertNull(error.value)
        assertTrue(tornDown)
        assertTrue(showWizard.value)
        // 1 and not 2: the refused delete earlier never called the go-home callback.
        assertEquals(1, wentHome)
        assertNull(deps.accounts.sessionToken())
        // A successful delete also drops the Jellyfin connection; the after-test sign-in restores
        // it.
        assertNull(deps.setup.connection())
        assertEquals(401, (deps.control.accountMe(token) as CpResult.Error).status)
    }

    @Test
    fun `devices list marks this PC, revoking it is refused, a TV is revoked and the server part is protected`() = runBlocking<Unit> {
        val email = freshEmail()
        signInDeps(email)
        val tv = signInElsewhere(email, "Living room TV", "android")
        signInElsewhere(email, "Calrolia on your server", "companion")

        val accountDevices = AccountDevices(deps.control, deps.accounts)
        val listed = (accountDevices.list() as CpResult.Ok).value
        // Three sessions: this PC signed in through `deps`, the TV and the server companion.
        assertEquals(3, listed.size)
        val thisPc = listed.single { it.current }
        val busy = mutableStateOf(false)
        val status = mutableStateOf<String?>(null)
        val shown = mutableStateOf<List<SettingsDevice>?>(listed)
        var refreshed = 0
        // Counts refreshes. The final count of 1 shows that the two refused revokes never
        // refreshed and only the TV revoke did.
        val refresh: suspend () -> Unit = { refreshed++; shown.value = (accountDevices.list() as CpResult.Ok).value }

        revokeSettingsDevice(busy, status, accountDevices, thisPc.sessionId, refresh, shown)
        assertTrue(status.value!!.contains("This is the PC you are using"))
        assertEquals(0, refreshed)

        revokeSettingsDevice(busy, status, accountDevices, listed.single { it.platform == "companion" }.sessionId, refresh, shown)
        assertTrue(status.value!!.contains("runs on your server"))

        revokeSettingsDevice(busy, status, accountDevices, listed.single { it.name == "Living room TV" }.sessionId, refresh, shown)
        assertNull(status.value)
        assertFalse(busy.value)
        assertEquals(1, refreshed)
        // Sorted on both sides so that the order in which the plane lists devices does not matter.
        assertEquals(listOf("Calrolia on your server", thisPc.name).sorted(), shown.value!!.map { it.name }.sorted())
        assertEquals(401, (deps.control.accountMe(tv) as CpResult.Error).status)
    }

    @Test
    fun `an unpaid plan reads as definitive, the paywall stays locked, and only the test-paid plan passes it`() = runBlocking<Unit> {
        val mail = mutableListOf<String>()
        // The mailed code is read from the plane's log, so each line is collected under the list's
        // lock, and the later read uses that lock too.
        val plane = ControlPlaneStandIn(log = { synchronized(mail) { mail += it } }).start()
        val server = JellyfinStandIn().start()
        try {
            val store = PreferenceDataStoreFactory.createWithPath(produceFile = { dir.resolve("p.preferences_pb").absolutePath.toPath() })
            val prefs = AppPrefs(store)
            val accounts = AccountStore(store)
            val control = ControlPlaneClient(plane.url)
            val jellyfin = createJellyfin { clientInfo = ClientInfo("Calrolia test", "1") }
            // The lambda lets the client provider read the account's current entitled flag each
            // time it is asked.
            val clients = JellyfinClientProvider(jellyfin, prefs, TransportClassifier()) { accounts.state.first().entitled }
            val scope = LibraryScopeRepository(clients)
            JellyfinSetupFlow(SetupController(jellyfin, prefs, scope)).run {
                selectServer(server.url)
                signInWithPassword("admin", "admin")
            }
            val controller = RemoteEnableController(control, accounts, scope, prefs, tailscale = StopsAtUp, syncWatchState = {})
            val guard = EntitlementGuard(control, accounts, JellyfinMediaSessionProvider(clients))
            val email = freshEmail()
            controller.sendCode(email)
            // Takes the last log line that names this address and keeps the text after its final
            // ": " as the code.
            controller.verifyCode(synchronized(mail) { mail.last { email in it } }.substringAfterLast(": "))
            assertTrue(accounts.state.first().signedIn)

            // An unpaid plan is reported as definitely unentitled, not as unknown.
            assertEquals(EntitlementReading(entitled = false, definitivelyUnentitled = true), guard.refresh())
            controller.enable()
            val paywall = assertIs<RemoteEnableState.Paywall>(controller.state.value)
            assertTrue(paywall.checkoutUrl!!.startsWith("${plane.url}/checkout/"))
            // "Purchase complete - continue" runs the enable again: the stand-in sold nothing.
            controller.enable()
            assertIs<RemoteEnableState.Paywall>(controller.state.value)
            assertFalse(accounts.state.first().entitled)

            // Marks the plane as paid. The next refresh reads entitled, and `accounts.state` picks
            // that up.
            plane.setPaidForTest(true)
            assertEquals(EntitlementReading(entitled = true, definitivelyUnentitled = false), guard.refresh())
            assertTrue(accounts.state.first().entitled)
            controller.enable()
            // Failed with STOP means the enable got past the paywall and reached Tailscale's `up`.
            assertEquals(RemoteEnableState.Failed(STOP), controller.state.value)
        } finally {
            plane.stop()
            server.stop()
        }
    }

    private companion object {
        /**
         * Shared by the scripted Tailscale and the assertion, so the Failed state compares equal.
         */
        const val STOP = "the test's Tailscale stops here"

        /** A Tailscale that is installed and whose `up` fails: an enable that gets that far has passed the unlock. */
        val StopsAtUp = ScriptedTailscale(UpResult.Failed(STOP), STOP)

        /**
         * Eight characters of a random UUID keep each test on its own account on the shared plane.
         */
        fun freshEmail() = "account-${UUID.randomUUID().toString().take(8)}@example.com"

        /** Signs `deps` in to TestHome's control plane the way Settings does: an e-mailed code, then verify. */
        suspend fun signInDeps(email: String): String {
            deps.remote.sendCode(email)
            deps.remote.verifyCode(TestHome.mailedCode(email))
            // Fails here if the verify did not store a session.
            return checkNotNull(deps.accounts.sessionToken())
        }

        /** Another device of the same account, signed in by its own code; its session token. */
        suspend fun signInElsewhere(email: String, name: String, platform: String): String {
            val other = ControlPlaneClient(TestHome.controlPlane.url)
            other.requestCode(email)
            // The cast throws if the plane refuses the verify, which fails the calling test.
            return (other.verify(email, TestHome.mailedCode(email), name, platform) as CpResult.Ok).value.sessionToken
        }

        /** TestHome's stand-in logs to nowhere, so the code it "mailed" is read from its record of codes sent. */
    }
}
