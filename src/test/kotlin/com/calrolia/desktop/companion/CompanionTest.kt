/*
 * Runs the companion's claim server against a Jellyfin server and a control plane started in
 * process: status, plan, claim with bring-up, Settings' claim flow, the home-network check, the
 * server-credential ladder and runCompanion's exit codes. Box builds the companion pieces on one
 * DataStore file in the temp dir, with a scripted Tailscale that counts up calls. Requests go
 * through get and post, which wrap status and body in Answer. Each test stops the servers it
 * started in finally.
 */
package com.calrolia.desktop.companion

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.ScriptedTailscale
import com.calrolia.desktop.TestHome
import com.calrolia.desktop.connectSettingsClaimFlow
import com.calrolia.desktop.connectSettingsClaimFlowImmediately
import com.calrolia.desktop.deps
import com.calrolia.desktop.settingsClaimFlow
import com.calrolia.desktop.companion.bringup.JellyfinBringUp
import com.calrolia.desktop.remote.HubKind
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.UpResult
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.calroliaClientHeader
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinSetupFlow
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.junit.jupiter.api.io.TempDir
import stubs.controlplane.ControlPlaneStandIn
import stubs.jellyfin.JellyfinStandIn

class CompanionTest {
    /**
     * A fresh temp dir per test, so each Box starts with no claim or stored session.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a fresh server is planned without writes, a wrong code is refused, and the right one brings it up under the asked name and claims it`() = runBlocking<Unit> {
        val mail = mutableListOf<String>()
        // Mails arrive through the log callback; synchronized because it is called from the
        // server's threads while claimCode reads the list.
        val plane = ControlPlaneStandIn(log = { synchronized(mail) { mail += it } }).start()
        // A server whose startup wizard has not been completed, as the status check confirms.
        val fresh = JellyfinStandIn(fresh = true).start()
        val media = File(dir, "media").apply {
            // Three 64-byte files, one folder each under Movies.
            for (n in 1..3) File(this, "Movies/Film $n (202$n)/Film $n (202$n).mp4").apply { parentFile.mkdirs() }.writeBytes(ByteArray(64))
        }
        val box = Box(File(dir, "config"), fresh.url, plane.url)
        box.server.start()
        try {
            // The server was built with port 0, so the bound port is read back.
            val base = "http://127.0.0.1:${box.server.boundPort}"
            val status = get("$base/calrolia/status")
            assertEquals(200, status.code)
            assertEquals(false, status.json["claimed"]!!.jsonPrimitive.boolean)
            assertEquals(true, status.json["claimable"]!!.jsonPrimitive.boolean)
            assertEquals(false, status.json["server"]!!.jsonObject["startupWizardCompleted"]!!.jsonPrimitive.boolean)

            val admin = """"jellyfinUrl":"${fresh.url}","adminUser":"owner","adminPassword":"owner-pw""""
            // Planning returns a fingerprint and the folders to create, here only Movies, without
            // touching the server: its wizard is still not completed.
            val plan = post("$base/calrolia/plan", """{$admin,"mediaRoot":"${media.path}"}""")
            assertEquals(200, plan.code, plan.text)
            val fingerprint = plan.json["planFingerprint"]!!.jsonPrimitive.content
            assertEquals(listOf("Movies"), plan.json["create"]!!.jsonArray.map { it.jsonObject["folder"]!!.jsonPrimitive.content })
            assertEquals(false, serverFacts(fresh).startupWizardCompleted)

            // The bring-up carries the plan's fingerprint, the media root and the name the server
            // should take.
            val bringUp = """"bringUp":{"planFingerprint":"$fingerprint","mediaRoot":"${media.path}","serverName":"Family Server"}"""
            // A wrong code gives 401 "session_rejected" and changes nothing: no claim, no session
            // token, wizard still open.
            val refused = post("$base/calrolia/claim", """{"claimCode":"WRNG-CODE",$admin,$bringUp}""")
            assertEquals(401, refused.code)
            assertEquals("session_rejected", refused.json["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
            assertFalse(box.claims.isClaimed())
            assertNull(box.accounts.sessionToken())
            assertEquals(false, serverFacts(fresh).startupWizardCompleted)

            // The right code runs the bring-up, renames the server and stores its URL. It calls
            // Tailscale up exactly once, registers one home server on the account and returns a
            // claim token the store accepts.
            val claimed = post("$base/calrolia/claim", """{"claimCode":"${claimCode(plane, mail)}",$admin,$bringUp}""")
            assertEquals(200, claimed.code, claimed.text)
            val claimToken = claimed.json["claimToken"]!!.jsonPrimitive.content
            assertEquals(true, claimed.json["bringUp"]!!.jsonObject["ran"]!!.jsonPrimitive.boolean)
            assertEquals(true, serverFacts(fresh).startupWizardCompleted)
            assertEquals("Family Server", serverFacts(fresh).serverName)
            assertEquals(fresh.url, box.prefs.connection()!!.serverUrl)
            assertEquals(1, box.tailscale.ups)
            val homeServerId = claimed.json["homeServerId"]!!.jsonPrimitive.content
            val session = box.accounts.sessionToken()!!
            assertEquals(listOf(homeServerId), (box.control.accountMe(session) as CpResult.Ok).value.homeServers)
            assertTrue(box.claims.authenticates(claimToken))

            // Claimed: a stranger on the home network learns only that; the claim token opens the full status.
            assertNull(get("$base/calrolia/status").json["server"])
            assertNotNull(get("$base/calrolia/status", bearer = claimToken).json["server"])
            // Once claimed, both claim and plan answer 409.
            assertEquals(409, post("$base/calrolia/claim", """{"claimCode":"ANY",$admin}""").code)
            assertEquals(409, post("$base/calrolia/plan", """{$admin,"mediaRoot":"${media.path}"}""").code)
        } finally {
            box.server.close()
            plane.stop()
            fresh.stop()
        }
    }

    @Test
    fun `Settings' claim flow claims a companion beside the app's server, and a second connect is refused as already claimed`() {
        val server = JellyfinStandIn(File(dir, "media")).start()
        val box = Box(File(dir, "config"), server.url, TestHome.controlPlane.url)
        box.server.start()
        try {
            TestHome.signedInTo(server.url) {
                // The app's account signs in with the code taken from the control plane's mailbox
                // before the claim flow runs.
                deps.remote.sendCode("nas-owner@example.com")
                deps.remote.verifyCode(TestHome.mailedCode("nas-owner@example.com"))
                // The flow targets the companion's loopback address and bound port.
                val flow = settingsClaimFlow("127.0.0.1", box.server.boundPort)
                connectSettingsClaimFlow(flow)
                assertIs<ClaimAttempt.Claimed>(flow.last.value, "${flow.last.value}")
                assertTrue(box.claims.isClaimed())
                assertEquals(server.url, box.prefs.connection()!!.serverUrl)

                // The immediate reconnect is refused with "already_claimed".
                connectSettingsClaimFlowImmediately(flow)
                assertEquals("already_claimed", assertIs<ClaimAttempt.Refused>(flow.last.value).code)
            }
        } finally {
            // Clears the account signed in here and restarts deps.remote, so deps carries no
            // account out of this test.
            runBlocking { deps.accounts.clear(); deps.remote.start() }
            box.server.close()
            server.stop()
        }
    }

    @Test
    fun `status answers home-network peers only`() {
        val box = Box(File(dir, "config"), "http://127.0.0.1:9", "http://127.0.0.1:9",
            peer = InetAddress.getByName("203.0.113.7"))
        box.server.start()
        try {
            val answer = get("http://127.0.0.1:${box.server.boundPort}/calrolia/status")
            assertEquals(403, answer.code)
            assertEquals("not_on_home_network", answer.json["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        } finally {
            box.server.close()
        }
    }

    @Test
    fun `the credential ladder prefers the delegated door, then an api key, else holds the handed-over session`() {
        val door = DoorServer().also { it.start() }
        try {
            // mayReplace is false, so every delegated request is recorded in replaceAsked without
            // "replace":true.
            val ask = DelegatedAsk(DelegatedTokenDoor.deviceIdFor("box-1"), mayReplace = false)

            // 201 yields the delegated token and user from the response.
            door.delegated = 201
            val delegated = chooseServerCredential(door.url, ADMIN_TOKEN, "admin-id", delegated = ask)
            assertEquals(ServerCredentialKind.Delegated, delegated.kind)
            assertEquals("delegated-token" to "delegated-user", delegated.token to delegated.userId)

            // 409 "device-in-use" falls back to the handed-over admin token, not an api key. The
            // two delegated requests so far both asked no replace.
            door.delegated = 409
            val inUse = chooseServerCredential(door.url, ADMIN_TOKEN, "admin-id", delegated = ask)
            assertEquals(ServerCredentialKind.AppToken to ADMIN_TOKEN, inUse.kind to inUse.token)
            assertEquals(listOf(false, false), door.replaceAsked)

            // 404 moves on to the key route: the door lists no matching key, mints "minted-key",
            // and the api key credential keeps the admin's user id.
            door.delegated = 404
            val apiKey = chooseServerCredential(door.url, ADMIN_TOKEN, "admin-id", delegated = ask)
            assertEquals(ServerCredentialKind.ApiKey to "minted-key", apiKey.kind to apiKey.token)
            assertEquals("admin-id", apiKey.userId)

            // With no key route and no delegated ask, the ladder keeps the admin token and says
            // why.
            door.keysAbsent = true
            val noDoors = chooseServerCredential(door.url, ADMIN_TOKEN, "admin-id")
            assertEquals(ServerCredentialKind.AppToken to ADMIN_TOKEN, noDoors.kind to noDoors.token)
            assertTrue(noDoors.why.contains("no api-key door"))
        } finally {
            door.stop()
        }
    }

    @Test
    fun `start exits 4 on an unusable config or mode, 3 beside a running companion, 0 after its ticks`() {
        val root = File(dir, "start").apply { mkdirs() }
        // ServerSocket(0) picks a free port and closes it again, so the companion can bind it.
        val lanPort = ServerSocket(0).use { it.localPort }
        // One reconcile tick 10 ms apart, so the normal run ends almost at once.
        val env = mapOf("APPDATA" to root.path, "CALROLIA_JELLYFIN_URL" to "http://127.0.0.1:9", "CALROLIA_LAN_PORT" to "$lanPort",
            "CALROLIA_RECONCILE_TICKS" to "1", "CALROLIA_RECONCILE_INTERVAL_MS" to "10")
        val logs = mutableListOf<String>()
        // Map plus lets extra override env for the same key.
        fun start(paths: CompanionPaths, extra: Map<String, String> = emptyMap()) =
            runCompanion(paths, env = { (env + extra)[it] }, log = { synchronized(logs) { logs += it } })

        // A plain file as the root, an unknown mode and an unknown session source each end with
        // EXIT_CONFIG.
        val notAFolder = File(root, "plain-file").apply { writeText("x") }
        assertEquals(EXIT_CONFIG, start(CompanionPaths(notAFolder)))
        val paths = CompanionPaths(root)
        assertEquals(EXIT_CONFIG, start(paths, mapOf("CALROLIA_MODE" to "nas")))
        assertEquals(EXIT_CONFIG, start(paths, mapOf("CALROLIA_SESSION_SOURCE" to "borrowed")))

        // While this lock is held, a start exits as already running. use releases it afterwards.
        val running = SingleInstanceLock.acquire(paths.lockFile) as LockOutcome.Held
        running.lock.use { assertEquals(EXIT_ALREADY_RUNNING, start(paths)) }

        // The normal run logs the LAN listener with the chosen port and logs "calrolia-companion
        // stop" last.
        assertEquals(EXIT_OK, start(paths))
        assertTrue(logs.any { it.startsWith("calrolia-companion lan=listening") && it.contains(":$lanPort ") })
        assertEquals("calrolia-companion stop", logs.last())
    }

    /** A companion wired as `buildCompanion` wires it, with a Tailscale that counts `up` and a LAN port of its own. */
    private class Box(root: File, jellyfinUrl: String, planeUrl: String, peer: InetAddress? = null) {
        /**
         * prepare returns null on success, so a failed setup of the folders fails the test here.
         */
        val paths = CompanionPaths(root).also { assertNull(it.prepare()) }
        private val jellyfin = createJellyfin { clientInfo = ClientInfo("Calrolia", "test") }
        /**
         * One DataStore file backs both prefs and accounts.
         */
        private val store = PreferenceDataStoreFactory.createWithPath(produceFile = { paths.dataStoreFile.absolutePath.toPath() })
        val prefs = AppPrefs(store)
        val accounts = AccountStore(store)
        val control = ControlPlaneClient(planeUrl, calroliaClientHeader("companion", null))
        /**
         * Entitlement is read from the account store's current state each time the client provider
         * asks.
         */
        private val scope = LibraryScopeRepository(JellyfinClientProvider(jellyfin, prefs, TransportClassifier()) { accounts.state.first().entitled })
        private val setup = SetupController(jellyfin, prefs, scope)
        val tailscale = ScriptedTailscale(UpResult.LoggedIn, "not here")
        val claims = ClaimStore.at(paths)
        private val remote = RemoteEnableController(control, accounts, scope, prefs, tailscale = tailscale, hubKind = HubKind.Companion)
        private val service = ClaimService(paths, claims, "box-1", prefs, accounts, JellyfinSetupFlow(setup), control, remote, tailscale,
            bringUpFactory = { JellyfinBringUp(jellyfin) }, log = {})
        /**
         * Bound to loopback on port 0. serverFacts probes the stored connection's URL, or
         * jellyfinUrl before any connection exists. peerOf can pretend the caller is peer.
         */
        val server = ClaimServer(claims, service, "box-1", "test", lastTick = { null },
            serverFacts = { CompanionServerProbe.facts(runCatching { setup.connection()?.serverUrl }.getOrNull() ?: jellyfinUrl) },
            tailscale = tailscale, port = 0, bindAddress = "127.0.0.1",
            peerOf = { ex -> peer ?: ex.remoteAddress?.address }, log = {})
    }

    /**
     * A server with the two doors the ladder knocks on: Calrolia's delegated-token route (answering [delegated]) and
     * Jellyfin's `/Auth/Keys` (absent with [keysAbsent]); `/Users/Me` says administrator for the tokens it handed out.
     */
    private class DoorServer {
        /**
         * The status the delegated-token route answers with; 404 unless a test sets another.
         */
        @Volatile var delegated = 404
        @Volatile var keysAbsent = false
        /**
         * One entry per delegated request: whether its body asked for "replace":true.
         */
        val replaceAsked = mutableListOf<Boolean>()
        private val keys = mutableListOf<String>()
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val url get() = "http://127.0.0.1:${http.address.port}"

        fun start() {
            http.createContext("/") { ex ->
                val token = Regex("Token=\"([^\"]+)\"").find(ex.requestHeaders.getFirst("Authorization").orEmpty())?.groupValues?.get(1)
                val (code, body) = when ("${ex.requestMethod} ${ex.requestURI.path}") {
                    "POST /calrolia/delegated-tokens" -> {
                        // Synchronized because the handler runs on the server's thread while the
                        // test reads the list.
                        synchronized(replaceAsked) { replaceAsked += ex.requestBody.readBytes().decodeToString().contains("\"replace\":true") }
                        when (delegated) {
                            201 -> 201 to """{"accessToken":"delegated-token","userId":"delegated-user","deviceId":"calrolia-companion-box-1"}"""
                            409 -> 409 to """{"status":"device-in-use"}"""
                            else -> delegated to ""
                        }
                    }
                    "GET /Auth/Keys" -> if (keysAbsent) 404 to "" else 200 to keys.joinToString(",", """{"Items":[""", "]}") {
                        """{"AppName":"${JellyfinApiKeyDoor.APP_NAME}","AccessToken":"$it"}"""
                    }
                    "POST /Auth/Keys" -> 204 to "".also { keys += "minted-key" }
                    "GET /Users/Me" -> if (token in listOf(ADMIN_TOKEN, "delegated-token", "minted-key")) {
                        // Users/Me answers administrator only for the admin token, the delegated
                        // token and the minted key; any other token gets 401.
                        200 to """{"Id":"x","Policy":{"IsAdministrator":true}}"""
                    } else {
                        401 to ""
                    }
                    else -> 404 to ""
                }
                val bytes = body.toByteArray()
                // A length of -1 sends no body; otherwise the exact byte count is declared before
                // writing.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
                ex.close()
            }
            http.start()
        }

        fun stop() = http.stop(0)
    }

    private class Answer(val code: Int, val text: String) {
        /**
         * Parsed on every access; a body that is not a JSON object throws here.
         */
        val json: JsonObject get() = Json.parseToJsonElement(text).jsonObject
    }

    private companion object {
        const val ADMIN_TOKEN = "handed-over-admin-token"
        val client: HttpClient = HttpClient.newHttpClient()

        /**
         * Adds a Bearer header only when a token is given.
         */
        fun get(url: String, bearer: String? = null): Answer = send(
            HttpRequest.newBuilder(URI(url)).apply { bearer?.let { header("Authorization", "Bearer $it") } }.GET().build(),
        )

        fun post(url: String, body: String): Answer =
            send(HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build())

        fun send(request: HttpRequest): Answer = client.send(request, HttpResponse.BodyHandlers.ofString()).let { Answer(it.statusCode(), it.body()) }

        fun serverFacts(server: JellyfinStandIn) = CompanionServerProbe.facts(server.url)

        /** The code the app mints for a companion: its owner signs in by an e-mailed code, then asks the plane for one. */
        suspend fun claimCode(plane: ControlPlaneStandIn, mail: List<String>): String {
            val app = ControlPlaneClient(plane.url)
            val email = "owner@example.com"
            app.requestCode(email)
            // Takes the latest mail naming the address and keeps the text after its last ": ".
            val code = synchronized(mail) { mail.last { email in it } }.substringAfterLast(": ")
            // The signed-in session token is what the plane needs to mint a companion claim code.
            val token = (app.verify(email, code, "Owner's PC", "windows") as CpResult.Ok).value.sessionToken
            return (app.mintClaimCode(token) as CpResult.Ok).value.code
        }
    }
}
