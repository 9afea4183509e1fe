// Stands in for the maker's control plane (the Calrolia account service the desktop app and its companion call through
// com.calrolia.tv.remote.ControlPlaneClient): only the routes that client calls, JSON with snake_case names under /v1.
// E-mail sign-in codes are written to its log (stdout) instead of being mailed; it keeps accounts, device sessions,
// home-server records (remote switch, funnel address, hub kind and last report, desired ingress, library scope),
// pairing and claim codes and scoped-token re-issues, in memory. The plan is ALWAYS unpaid: enabling remote access,
// minting pairing codes and re-issues answer 402 not_entitled and the checkout page sells nothing. Only test code
// may flip that, through setPaidForTest on a ControlPlaneStandIn object; no setting, variable or route does.
// Settings (system property controlplane.standin.X or env CONTROLPLANE_STANDIN_X): PORT (8790). It listens on
// 127.0.0.1 only; the app reaches it with CALROLIA_CONTROL_PLANE_URL=http://127.0.0.1:<port>.
package stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.LoopbackHttp

private class Account(val id: String, val email: String)
private class Session(val id: String, val token: String, val accountId: String, val deviceName: String, val platform: String,
    val homeServerId: String?, var client: String, var lastSeen: Instant)
private class Scope(val libraries: List<String>, val userId: String, val token: String)
private class HomeServer(val id: String, val accountId: String, val name: String, val serverUrl: String, val jellyfinServerId: String?,
    val serverKind: String?) {
    var enabled = false
    var funnelHostname: String? = null
    var nodeId: String? = null
    var hubKind: String? = null
    var hubLastSeen: Instant? = null
    var desired: String? = null
    var desiredAt: String? = null
    var desiredBy: String? = null
    var scope: Scope? = null
    var lastEnableResult: String? = null
}
private class Code(val id: String, val display: String, val accountId: String, val homeServerId: String?, val ownScope: Boolean,
    val expires: Instant) {
    var scope: Scope? = null
    var redeemed = false
}
private class Reissue(val id: String, val sessionId: String, val homeServerId: String, val purpose: String) {
    var scope: Scope? = null
    var readyAt: Instant? = null
}

private class Refusal(val status: Int, val code: String, message: String) : Exception(message)
private class Call(val ex: HttpExchange, val body: JsonObject, val session: Session?) {
    fun str(name: String): String? = body[name]?.let { (it as? JsonPrimitive)?.contentOrNull }?.takeIf { it.isNotBlank() }
    fun need(name: String): String = str(name) ?: throw Refusal(400, "bad_request", "$name is missing")
    val me: Session get() = session ?: throw Refusal(401, "unauthorized", "Your Calrolia session expired. Sign in again to continue.")
}
private class Route(val method: String, val path: Regex, val run: (Call, List<String>) -> JsonElement)

/** The stand-in control plane; [log] gets the request lines and the e-mailed sign-in codes. */
class ControlPlaneStandIn(private val log: (String) -> Unit = ::println, private val now: () -> Instant = Instant::now) {
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val emailCodes = mutableMapOf<String, Pair<String, Instant>>()
    private val sessions = mutableMapOf<String, Session>()
    private val servers = mutableMapOf<String, HomeServer>()
    private val codes = mutableMapOf<String, Code>()
    private val reissues = mutableMapOf<String, Reissue>()
    private val lapsed = mutableMapOf<String, MutableList<String>>()
    @Volatile private var paid = false
    private val http = LoopbackHttp("control-plane-stand-in") { handle(it) }
    val port get() = http.port
    val url get() = http.url

    /** Test code only: makes every account's plan paid (or unpaid again). Nothing outside the tests calls this. */
    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): ControlPlaneStandIn = apply { http.start(port) }

    fun stop() = http.stop()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        var code = 500
        try {
            if (ex.requestMethod == "GET" && path.startsWith("/checkout/")) {
                code = send(ex, 200, CHECKOUT_PAGE, "text/html; charset=utf-8")
                return
            }
            val hit = routes.firstNotNullOfOrNull { r -> r.path.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it.groupValues.drop(1) } }
            if (hit == null) {
                code = if (routes.any { it.path.matches(path) }) 405 else 404
                send(ex, code, if (code == 405) "Method Not Allowed" else "Not Found", "text/plain")
                return
            }
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val reply = synchronized(this) {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val session = token?.let { sessions[it] }?.also { s ->
                    s.lastSeen = now()
                    ex.requestHeaders.getFirst("X-Calrolia-Client")?.substringBefore('/')?.takeIf { it.isNotBlank() }?.let { s.client = it }
                }
                hit.first.run(Call(ex, body, session), hit.second)
            }
            code = send(ex, 200, reply.toString(), "application/json")
        } catch (e: Refusal) {
            code = e.status
            runCatching { send(ex, e.status, obj("code" to e.code, "message" to e.message).toString(), "application/json") }
        } catch (e: Throwable) {
            if (e !is java.io.IOException) e.printStackTrace()
            runCatching { send(ex, 400.also { code = it }, obj("code" to "bad_request", "message" to (e.message ?: "bad request")).toString(), "application/json") }
        } finally {
            log("${ex.requestMethod} ${ex.requestURI} -> $code")
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, text: String, type: String): Int {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
        return status
    }

    private val routes = listOf(
        Route("POST", Regex("/v1/auth/code")) { c, _ ->
            val email = c.need("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal(400, "invalid_email", "Enter a valid e-mail address.")
            val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
            emailCodes[email] = code to now().plus(CODE_LIFE)
            log("[e-mail] sign-in code for $email: $code")
            obj("sent" to true)
        },
        Route("POST", Regex("/v1/auth/verify")) { c, _ ->
            val email = c.need("email").trim().lowercase()
            val sent = emailCodes[email]
            if (sent == null || sent.second.isBefore(now()) || sent.first != c.need("code").trim()) {
                throw Refusal(400, "invalid_code", "That code isn't right or has expired. Check the e-mail, or send a new code.")
            }
            emailCodes.remove(email)
            val account = accounts.values.firstOrNull { it.email == email } ?: Account(id("acct"), email).also { accounts[it.id] = it }
            val s = openSession(account.id, c, null)
            obj("account_id" to account.id, "session_token" to s.token, "entitled" to paid)
        },
        Route("POST", Regex("/v1/auth/sign-out")) { c, _ -> sessions.remove(c.me.token); obj() },
        Route("GET", Regex("/v1/account/me")) { c, _ ->
            val account = accounts.getValue(c.me.accountId)
            val rows = servers.values.filter { it.accountId == account.id }
            obj("account_id" to account.id, "email" to account.email, "entitled" to paid,
                "home_servers" to rows.map { it.id }, "servers" to rows.map(::row))
        },
        Route("DELETE", Regex("/v1/account")) { c, _ ->
            val accountId = c.me.accountId
            accounts.remove(accountId)
            sessions.values.removeIf { it.accountId == accountId }
            val gone = servers.values.filter { it.accountId == accountId }.map { it.id }.toSet()
            servers.keys.removeAll(gone)
            codes.values.removeIf { it.accountId == accountId }
            reissues.values.removeIf { it.homeServerId in gone }
            obj()
        },
        Route("GET", Regex("/v1/account/devices")) { c, _ ->
            val me = c.me
            obj("devices" to sessions.values.filter { it.accountId == me.accountId }.sortedBy { it.deviceName }.map {
                obj("session_id" to it.id, "name" to it.deviceName, "platform" to it.platform, "last_seen_at" to it.lastSeen.toString(),
                    "current" to (it.id == me.id))
            })
        },
        Route("DELETE", Regex("/v1/account/devices/([^/]+)")) { c, (sessionId) ->
            val me = c.me
            val target = sessions.values.firstOrNull { it.id == sessionId && it.accountId == me.accountId }
                ?: throw Refusal(404, "device_not_found", "That device is no longer signed in.")
            if (target.id == me.id) throw Refusal(409, "current_device", "This is the device you are using. Sign out instead.")
            if (target.platform == "companion") {
                throw Refusal(403, "device_protected", "This is the part of Calrolia that runs on your server. Remove it on the server itself.")
            }
            sessions.remove(target.token)
            obj()
        },
        Route("POST", Regex("/v1/account/claim-codes")) { c, _ -> codeReply(newCode(c.me.accountId, null, ownScope = false)) },
        Route("POST", Regex("/v1/checkout")) { c, _ -> c.me; obj("checkout_url" to "$url/checkout/${id("co")}") },
        Route("POST", Regex("/v1/home-servers")) { c, _ ->
            val me = c.me
            val jellyfinId = c.str("jellyfin_server_id")
            val existing = jellyfinId?.let { j -> servers.values.firstOrNull { it.accountId == me.accountId && it.jellyfinServerId.equals(j, true) } }
            val hs = existing ?: HomeServer(id("hs"), me.accountId, c.need("device_name"), c.need("server_url"), jellyfinId, c.str("server_kind"))
                .also { servers[it.id] = it }
            obj("home_server_id" to hs.id)
        },
        Route("GET", Regex("/v1/home-servers/([^/]+)/remote")) { c, (hs) ->
            val s = homeServer(c, hs)
            obj("funnel_hostname" to s.funnelHostname.takeIf { s.enabled }, "enabled" to s.enabled)
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/remote/enable")) { c, (hs) ->
            val s = homeServer(c, hs)
            requirePaid()
            s.enabled = true
            obj("enabled" to true)
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/remote/disable")) { c, (hs) ->
            homeServer(c, hs).apply { enabled = false; funnelHostname = null; nodeId = null }
            obj("enabled" to false)
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/ingress")) { c, (hs) ->
            val s = homeServer(c, hs)
            requirePaid()
            if (!s.enabled) throw Refusal(409, "remote_not_enabled", "Turn on watch-from-anywhere for this server first.")
            s.funnelHostname = c.need("funnel_hostname")
            s.nodeId = c.need("node_id")
            s.hubKind = c.me.client
            s.hubLastSeen = now()
            obj()
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/enable-result")) { c, (hs) ->
            homeServer(c, hs).lastEnableResult = if (c.body["ok"]?.jsonPrimitive?.booleanOrNull == true) "ok" else c.str("error") ?: "failed"
            obj()
        },
        Route("PUT", Regex("/v1/home-servers/([^/]+)/desired-ingress")) { c, (hs) ->
            val s = homeServer(c, hs)
            val want = c.need("desired_ingress")
            if (want != "off" && want != "funnel") throw Refusal(400, "bad_request", "desired_ingress is off or funnel")
            s.desired = want
            s.desiredAt = now().toString()
            s.desiredBy = c.me.deviceName
            obj("desired_updated_at" to s.desiredAt)
        },
        Route("GET", Regex("/v1/home-servers/([^/]+)/hub")) { c, (hs) ->
            val s = homeServer(c, hs)
            if (s.hubKind == c.me.client) s.hubLastSeen = now()
            lapse()
            obj("desired_ingress" to s.desired, "desired_updated_at" to s.desiredAt, "desired_by" to s.desiredBy,
                "has_scope" to (s.scope != null), "pending_reissues" to pending(s.id), "lapsed_reissue_purposes" to (lapsed.remove(s.id) ?: emptyList<String>()))
        },
        Route("GET", Regex("/v1/home-servers/([^/]+)/reissues")) { c, (hs) ->
            val s = homeServer(c, hs)
            lapse()
            obj("requests" to pending(s.id), "lapsed" to (lapsed.remove(s.id) ?: emptyList<String>()))
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/reissues/([^/]+)")) { c, (hs, rid) ->
            homeServer(c, hs)
            val r = reissues[rid]?.takeIf { it.homeServerId == hs && it.readyAt == null }
                ?: throw Refusal(410, "reissue_gone", "That re-issue is no longer waiting.")
            r.scope = Scope(emptyList(), c.need("scoped_user_id"), c.need("scoped_token"))
            r.readyAt = now()
            obj()
        },
        Route("POST", Regex("/v1/reissue")) { c, _ ->
            val me = c.me
            val hs = me.homeServerId ?: throw Refusal(409, "not_paired", "This device isn't paired with a home server.")
            requirePaid()
            val open = reissues.values.firstOrNull { it.sessionId == me.id }
            val ready = open?.scope
            when {
                ready != null -> {
                    reissues.remove(open.id)
                    obj("status" to "ready", "token" to ready.token, "user_id" to ready.userId, "funnel_hostname" to servers[hs]?.funnelHostname)
                }
                open != null -> obj("status" to "pending")
                else -> Reissue(id("rq"), me.id, hs, "reissue-${id("")}".take(16)).let { reissues[it.id] = it; obj("status" to "pending") }
            }
        },
        Route("PUT", Regex("/v1/home-servers/([^/]+)/scope")) { c, (hs) ->
            val s = homeServer(c, hs)
            val scope = Scope(c.body["reachable_library_ids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                c.need("scoped_user_id"), c.need("scoped_token"))
            val codeId = c.str("pairing_code_id")
            if (codeId == null) s.scope = scope else {
                (codes.values.firstOrNull { it.id == codeId && it.homeServerId == hs }
                    ?: throw Refusal(404, "pairing_code_not_found", "That pairing code is no longer waiting.")).scope = scope
            }
            obj()
        },
        Route("POST", Regex("/v1/home-servers/([^/]+)/pairing-codes")) { c, (hs) ->
            val s = homeServer(c, hs)
            requirePaid()
            codeReply(newCode(s.accountId, s.id, ownScope = c.body["own_scope"]?.jsonPrimitive?.booleanOrNull == true))
        },
        Route("POST", Regex("/v1/pairing/redeem")) { c, _ ->
            val typed = c.need("code").filter { it.isLetterOrDigit() }.uppercase()
            val code = codes[typed]?.takeIf { !it.redeemed && it.expires.isAfter(now()) }
                ?: throw Refusal(404, "invalid_code", "That code isn't right or has expired. Ask for a new one.")
            val hs = code.homeServerId?.let { servers[it] }
            val scope = if (code.ownScope) code.scope ?: throw Refusal(409, "pairing_not_ready", "That code isn't ready yet. Try again in a moment.")
                else hs?.scope
            code.redeemed = true
            val s = openSession(code.accountId, c, hs?.id)
            obj("account_id" to code.accountId, "session_token" to s.token, "entitled" to paid,
                "home_server" to hs?.let(::row), "scoped_jellyfin" to scope?.let { obj("token" to it.token, "user_id" to it.userId) })
        },
    )

    private fun openSession(accountId: String, c: Call, homeServerId: String?): Session {
        val client = c.ex.requestHeaders.getFirst("X-Calrolia-Client")?.substringBefore('/') ?: "desktop"
        return Session(id("ses"), id("tok") + id(""), accountId, c.need("device_name"), c.need("platform"), homeServerId, client, now())
            .also { sessions[it.token] = it }
    }

    private fun homeServer(c: Call, id: String): HomeServer =
        servers[id]?.takeIf { it.accountId == c.me.accountId } ?: throw Refusal(404, "home_server_not_found", "This server isn't on your Calrolia account.")

    private fun requirePaid() {
        if (!paid) throw Refusal(402, "not_entitled", "Watch from anywhere needs a Calrolia plan.")
    }

    private fun newCode(accountId: String, homeServerId: String?, ownScope: Boolean): Code {
        val raw = (0 until 8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        return Code(id("pc"), raw.chunked(4).joinToString("-"), accountId, homeServerId, ownScope, now().plus(CODE_LIFE)).also { codes[raw] = it }
    }

    private fun codeReply(code: Code) = obj("code" to code.display, "pairing_code_id" to code.id, "expires_at" to code.expires.toString())

    private fun pending(homeServerId: String) =
        reissues.values.filter { it.homeServerId == homeServerId && it.readyAt == null }.map { obj("request_id" to it.id, "purpose" to it.purpose) }

    /** A fulfilled re-issue its viewer did not collect in time lapses: its purpose is reported to the hub once. */
    private fun lapse() {
        val old = reissues.values.filter { r -> r.readyAt?.plus(REISSUE_LIFE)?.isBefore(now()) == true }
        old.forEach { reissues.remove(it.id); lapsed.getOrPut(it.homeServerId) { mutableListOf() } += it.purpose }
    }

    private fun row(s: HomeServer) = obj("home_server_id" to s.id, "jellyfin_server_id" to s.jellyfinServerId, "name" to s.name,
        "server_kind" to s.serverKind, "funnel_hostname" to s.funnelHostname.takeIf { s.enabled }, "hub_kind" to s.hubKind,
        "hub_last_seen_at" to s.hubLastSeen?.toString())

    private fun id(prefix: String): String = prefix + (0 until 12).joinToString("") { "%x".format(random.nextInt(16)) }

    private companion object {
        const val CODE_LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val CODE_LIFE: Duration = Duration.ofMinutes(10)
        val REISSUE_LIFE: Duration = Duration.ofMinutes(30)
        const val CHECKOUT_PAGE = "<!doctype html><title>Calrolia checkout (stand-in)</title><h1>No checkout here</h1>" +
            "<p>This is the control-plane stand-in. It takes no payment and unlocks nothing: the plan stays unpaid.</p>"
    }
}

private fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (k, v) -> k to element(v) })

private fun element(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::element))
    else -> JsonPrimitive(v.toString())
}

private fun setting(name: String): String? =
    System.getProperty("controlplane.standin.${name.lowercase()}") ?: System.getenv("CONTROLPLANE_STANDIN_$name")

/** Starts the stand-in from its settings (see the top of this file) and prints its address. */
fun main() {
    val standIn = ControlPlaneStandIn().start(setting("PORT")?.toInt() ?: 8790)
    println("Control-plane stand-in at ${standIn.url} (the plan is unpaid); start the app with CALROLIA_CONTROL_PLANE_URL=${standIn.url}")
}
