package com.calrolia.desktop.stream

import com.calrolia.tv.data.headersForSameOrigin
import com.calrolia.tv.data.originOf
import com.calrolia.tv.data.stripUrlCredentials
import com.calrolia.tv.player.ServerBusy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A loopback relay for one authenticated stream: it performs the upstream fetch with the source stream's auth headers
 * and re-serves the bytes over `http://127.0.0.1:<port>/<token>/…`, so a consumer that can only fetch a bare URL
 * never needs the headers itself.
 *
 * **Exposure**:
 *  - bound to `127.0.0.1` ONLY (a literal loopback [InetAddress]), plus a remote-peer check that refuses anything
 *    not from loopback with a 403;
 *  - the bound port is read after bind ([localUrlFor] embeds it);
 *  - a random ephemeral [pathToken] prefixes every request — a request without it gets a 404, not the upstream
 *    (constant-time compare);
 *  - the scope is PINNED: only paths under the source stream's directory are fetched, only on the source's origin
 *    ([upstreamUrlFor]), and a redirect's `Location` is rewritten to the loopback only when it is on that origin and
 *    inside that subtree ([relocate]) — otherwise it is handed back untouched;
 *  - GET/HEAD only (405 otherwise), forwarding ONLY the allowlisted request headers; auth comes from the source
 *    stream ONLY via [com.calrolia.tv.data.headersForSameOrigin], never copied from the inbound request;
 *  - requests run on a bounded pool of [MAX_CONNECTIONS] threads with a bounded queue; every outbound fetch is bounded
 *    by [OkHttpClient] connect/read/write timeouts, with redirects never auto-followed.
 */
class LoopbackStreamProxy private constructor(
    private val server: HttpServer,
    private val pool: ThreadPoolExecutor,
    private val client: OkHttpClient,
    private val streamUrl: String,
    private val upstreamOrigin: String,
    private val pinnedPrefix: String,
    private val pinnedPath: String,
    private val pathToken: String,
    private val authHeaders: Map<String, String>,
    private val onUpstreamStatus: (Int) -> Unit,
) {
    /** The bound loopback port — read by [localUrlFor]. */
    val port: Int get() = server.address.port

    /** The most recent status the UPSTREAM returned for a proxied request. Null until the upstream first answers. */
    @Volatile
    var lastUpstreamStatus: Int? = null
        private set

    /** The first 401/403 the upstream returned for a proxied request; once observed it sticks. */
    @Volatile
    var refusedStatus: Int? = null
        private set

    /** The first UPSTREAM 503 that [com.calrolia.tv.player.ServerBusy.read] classified as a refusal, read from a
     *  peeked, bounded part of its body. Null until a matching 503 arrives. */
    @Volatile
    var serverBusy: ServerBusy.Refusal? = null
        private set

    // Lifetime request counters — how many connections the loopback socket accepted, how many it refused, and how
    // many upstream hops the relay opened.
    private val served = AtomicLong()
    private val refused = AtomicLong()
    private val upstream = AtomicLong()

    val servedCount: Long get() = served.get()
    val refusedCount: Long get() = refused.get()
    val upstreamCount: Long get() = upstream.get()

    // Every request carries the ephemeral [pathToken]; the upstream sees only the path beyond it, and only when it
    // stays under the source's directory on its origin.

    /** `true` until [stop] runs; [pump] stops copying once it flips. @Volatile: written by the thread that calls
     *  [stop] while the pool's worker threads read it. */
    @Volatile
    private var running = true

    // Exchanges and outbound calls in flight, so [stop] can close and cancel those blocked on a stalled peer.
    private val liveExchanges = ConcurrentHashMap.newKeySet<HttpExchange>()
    private val liveCalls = ConcurrentHashMap.newKeySet<Call>()

    /** The loopback URL a client fetches in place of [upstreamUrl]: `http://127.0.0.1:<port>/<token><path+query>`,
     *  with credentials stripped. */
    fun localUrlFor(upstreamUrl: String): String {
        // A URL that does not parse maps to the loopback root.
        val pathAndQuery = pathAndQueryOf(upstreamUrl) ?: "/"
        return stripUrlCredentials("http://127.0.0.1:$port/$pathToken$pathAndQuery")
    }

    /** Resolve an inbound request to the upstream URL WITHIN the pinned scope, or null → a 404. [rawPath] is the
     *  RAW (still percent-encoded) request path.
     *  - the leading [pathToken] segment must match (constant-time compare) and be followed by `/`;
     *  - a path containing `..` or an encoded dot (`%2e`, any case) is refused;
     *  - the rest must lie under [pinnedPrefix] or equal [pinnedPath] (case-insensitive);
     *  - the emitted URL is the upstream origin plus the raw rest, with a non-empty query appended, credentials
     *    stripped. */
    internal fun upstreamUrlFor(rawPath: String?, rawQuery: String?): String? {
        if (rawPath == null) return null
        val full = rawPath
        val tokenSegment = "/$pathToken"
        // Requires at least one character after the token segment, so the substring calls cannot
        // go out of range. A 16-byte token encodes to 22 characters, so the segment is 23
        // characters including the leading slash.
        if (full.length <= tokenSegment.length ||
            !constantTimeEquals(full.substring(0, tokenSegment.length), tokenSegment)
        ) return null
        val rest = full.substring(tokenSegment.length)                    // must start with "/"
        if (!rest.startsWith("/")) return null
        // Refuse a traversal, literal or percent-encoded.
        if (rest.contains("..") || rest.contains("%2e", ignoreCase = true)) return null
        // With a non-empty directory the prefix ends in "/", so "/live/" admits "/live/seg1.ts"
        // but not "/lively/x". For a root-level stream the prefix is the stream path itself.
        val underSubtree = rest.startsWith(pinnedPrefix, ignoreCase = true) ||
            rest.equals(pinnedPath, ignoreCase = true)
        if (!underSubtree) return null                                     // out-of-scope → 404
        // An empty query is dropped, so no bare "?" is appended.
        val query = rawQuery?.takeIf { it.isNotEmpty() }
        return stripUrlCredentials("$upstreamOrigin$rest${query?.let { "?$it" } ?: ""}")
    }

    /** The auth header map for [upstreamUrl] from [headersForSameOrigin], or null when the URL is not on the upstream
     *  origin (the caller answers 404). */
    internal fun upstreamHeadersFor(upstreamUrl: String): Map<String, String>? {
        // An exact string compare, unlike the case-insensitive one in relocate; a URL with no
        // origin also fails here.
        if (originOf(upstreamUrl) != upstreamOrigin) return null
        return headersForSameOrigin(upstreamUrl, streamUrl, authHeaders)
    }

    /** Stop accepting connections and drain the bounded pool. Cancelling in-flight calls FIRST lets any handler
     *  blocked on an upstream read throw and unwind promptly. */
    fun stop() {
        // A second call to stop returns at once.
        if (!running) return
        running = false
        // Cancelling calls and closing exchanges comes before pool shutdown because a thread
        // blocked in socket I/O is not woken by the interrupt that shutdownNow sends; only closing
        // the socket under it unblocks it.
        liveCalls.forEach { runCatching { it.cancel() } }     // unblock any handler waiting on the upstream
        liveExchanges.forEach { runCatching { it.close() } }  // and any blocked writing to a stalled client
        runCatching { server.stop(0) }
        runCatching { pool.shutdownNow() }
        // The client belongs to this proxy alone, so its idle connections and dispatcher threads
        // are released here.
        runCatching { client.connectionPool.evictAll() }
        runCatching { client.dispatcher.executorService.shutdownNow() }
    }

    /** The one handler for the server's context. Catches [Throwable] so nothing escapes a handler thread. The exchange
     *  is tracked in [liveExchanges] while it is handled, then untracked and closed on every path. */
    private fun handle(exchange: HttpExchange) {
        // Every accepted exchange is counted, including refused ones, so refusedCount never
        // exceeds servedCount.
        served.incrementAndGet()
        liveExchanges.add(exchange)
        try {
            val peer = exchange.remoteAddress?.address
            if (peer == null || !peer.isLoopbackAddress) {
                refused.incrementAndGet(); refuse(exchange, 403); return
            }
            // Upper-cased so that a lowercase "get" is handled as GET.
            val method = exchange.requestMethod.uppercase()
            if (method != "GET" && method != "HEAD") {
                refused.incrementAndGet(); refuse(exchange, 405); return
            }
            // This relay never reads a request body — refuse any inbound request that declares one
            // (a `Content-Length > 0`) or a chunked body (`Transfer-Encoding` present).
            val declaredLength = exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0L
            // A Content-Length that does not parse counts as 0, so only Transfer-Encoding can
            // reject such a request.
            if (declaredLength > 0L || exchange.requestHeaders.getFirst("Transfer-Encoding") != null) {
                refused.incrementAndGet(); refuse(exchange, 400); return
            }
            val target = upstreamUrlFor(exchange.requestURI.rawPath, exchange.requestURI.rawQuery)
            if (target == null) { refused.incrementAndGet(); refuse(exchange, 404); return }
            val upstreamHeaders = upstreamHeadersFor(target)
            if (upstreamHeaders == null) { refused.incrementAndGet(); refuse(exchange, 404); return }
            relay(exchange, method, target, upstreamHeaders)
        } catch (e: Throwable) {
            // Swallowed so a failed relay never escapes the worker thread; the finally block still
            // untracks the exchange. A 502 is sent when no response headers have gone out yet.
            refuse(exchange, 502)
        } finally {
            // Untrack and close the exchange on every path.
            liveExchanges.remove(exchange); runCatching { exchange.close() }
        }
    }

    /** Relay one request: forward only the allowlisted request headers (auth never copied from the inbound), fetch the
     *  upstream, and stream the body back. */
    private fun relay(exchange: HttpExchange, method: String, target: String, upstreamHeaders: Map<String, String>) {
        val req = Request.Builder().url(target)
        // Only the first value of each allowlisted header is forwarded.
        for (h in FORWARDED_REQUEST_HEADERS) exchange.requestHeaders.getFirst(h)?.let { req.header(h, it) }
        // Unless the client asked for an encoding, request an unencoded body so the relayed Content-Length/Range
        // describe the bytes streamed.
        if (exchange.requestHeaders.getFirst("Accept-Encoding") == null) req.header("Accept-Encoding", "identity")
        // The auth headers are applied LAST, so they replace any forwarded header of the same name.
        for ((name, value) in upstreamHeaders) req.header(name, value)
        if (method == "HEAD") req.head() else req.get()
        val call = client.newCall(req.build())
        // Registered before execute so that stop can cancel the call while it waits for the
        // upstream.
        liveCalls.add(call)
        upstream.incrementAndGet()
        try {
            call.execute().use { response ->
                lastUpstreamStatus = response.code
                // Only the first 401/403 is kept; later refusals do not overwrite it.
                if ((response.code == 401 || response.code == 403) && refusedStatus == null) refusedStatus = response.code
                // On the first upstream 503, peek a bounded part of the body (never draining it), run the shared
                // [ServerBusy.read] classifier, and keep a match.
                if (response.code == 503 && serverBusy == null) {
                    // peekBody reads at most 8192 bytes without consuming the body, so the same
                    // 503 body is still relayed to the client below; a peek failure gives a null
                    // body to the classifier.
                    val body = runCatching { response.peekBody(MAX_REFUSAL_BODY_BYTES).string() }.getOrNull()
                    ServerBusy.read(
                        response.code, response.header("Retry-After"), response.header("Content-Type"), body,
                    )?.let { serverBusy = it }
                }
                // A failing callback is ignored so the response still reaches the client.
                runCatching { onUpstreamStatus(response.code) }
                for (name in RELAYED_RESPONSE_HEADERS) {
                    val value = response.header(name) ?: continue
                    // A `Location` on the pinned upstream origin and subtree is rewritten to the equivalent loopback
                    // URL ([relocate]); any other is relayed unchanged. Upstream redirects are never followed here
                    // (`followRedirects(false)`), so a 3xx passes through.
                    val out = if (name.equals("Location", ignoreCase = true)) relocate(value) else value
                    exchange.responseHeaders.add(name, out)
                }
                // HEAD, 204 and 304 carry no body; -1 tells HttpServer to send none.
                val bodyless = method == "HEAD" || response.code == 204 || response.code == 304
                if (bodyless) {
                    exchange.sendResponseHeaders(response.code, -1L)
                    return
                }
                val upstreamLength = response.body.contentLength()
                // For HttpServer a length of 0 means a chunked response, so an unknown upstream
                // length (contentLength() is -1) is streamed chunked; a positive length is sent as
                // a fixed Content-Length.
                exchange.sendResponseHeaders(response.code, if (upstreamLength > 0L) upstreamLength else 0L)
                pump(response.body.byteStream(), exchange)
            }
        } finally {
            // The call has finished (or failed): drop it from the cancel set.
            liveCalls.remove(call)
        }
    }

    /** Copy upstream → client in 64 KiB chunks until EOF or stop. Both streams close on EVERY path (use). */
    private fun pump(from: InputStream, exchange: HttpExchange) {
        val buffer = ByteArray(BUFFER_BYTES)
        from.use { input ->
            exchange.responseBody.use { out ->
                while (running) {
                    val read = input.read(buffer)
                    // A negative read is EOF. running is checked once per chunk, so after stop at
                    // most one more 64 KiB chunk is written.
                    if (read < 0) break
                    out.write(buffer, 0, read)
                }
            }
        }
    }

    /** Rewrite an upstream redirect `Location` on [upstreamOrigin] (compared case-insensitively) whose path is under
     *  [pinnedPrefix] or equals [pinnedPath] to the equivalent loopback URL, keeping its path and query verbatim after
     *  the token. Any other `Location` — another origin, unparseable, or outside the subtree — is returned unchanged. */
    private fun relocate(location: String): String {
        // A null origin never equals the lowercased upstream origin, so an unparseable Location is
        // returned unchanged.
        if (originOf(location)?.lowercase() != upstreamOrigin.lowercase()) return location
        val pathAndQuery = pathAndQueryOf(location) ?: return location
        val path = pathAndQuery.substringBefore('?')
        val underSubtree = path.startsWith(pinnedPrefix, ignoreCase = true) ||
            path.equals(pinnedPath, ignoreCase = true)
        if (!underSubtree) return location
        return "http://127.0.0.1:$port/$pathToken$pathAndQuery"
    }

    private fun refuse(exchange: HttpExchange, code: Int) {
        // -1 sends the status with no body; runCatching covers a client that has already gone.
        runCatching { exchange.sendResponseHeaders(code, -1L); exchange.close() }
    }

    /**
     * The token and the auth headers are left out of this string.
     */
    override fun toString(): String =
        "LoopbackStreamProxy(127.0.0.1:$port -> $upstreamOrigin$pinnedPrefix)"

    companion object {
        /** The number of worker threads in the relay pool. */
        const val MAX_CONNECTIONS = 16
        /** Pending hand-offs the pool holds beyond the active threads. */
        private const val QUEUE_DEPTH = 16
        /**
         * Because core threads may time out, an idle relay holds no worker threads after 30
         * seconds.
         */
        private const val IDLE_THREAD_SECONDS = 30L
        /** The listen backlog. */
        private const val BACKLOG = MAX_CONNECTIONS
        /** The copy buffer size for [pump]: a relayed stream's memory is O(buffer), not O(stream). */
        const val BUFFER_BYTES = 64 * 1024
        /**
         * 16 random bytes are 128 bits, which encode to 22 URL-safe Base64 characters. That
         * alphabet has no "/", so the token is always a single path segment.
         */
        private const val TOKEN_BYTES = 16
        /** Upper bound on the upstream 503 body peeked for [ServerBusy.read]. */
        private const val MAX_REFUSAL_BODY_BYTES = 8192L

        /** The only REQUEST headers forwarded to the upstream. The inbound header lookup is case-insensitive, so these
         *  list in their canonical capitalization. Auth never comes from the inbound request — only the source
         *  stream's [authHeaders], applied after these. */
        private val FORWARDED_REQUEST_HEADERS = listOf(
            "Range", "If-Range", "Accept", "Accept-Encoding", "User-Agent", "Icy-MetaData",
        )

        /** The only RESPONSE headers relayed back to the client — content, range, caching and download metadata. No
         *  cookie or auth header is relayed. `Location` is rewritten to a loopback URL when [relocate] admits it and
         *  relayed unchanged otherwise. */
        private val RELAYED_RESPONSE_HEADERS = listOf(
            "Content-Type", "Content-Range", "Accept-Ranges", "Content-Encoding", "ETag",
            "Last-Modified", "Cache-Control", "Expires", "Vary", "Content-Disposition",
            "X-Content-Duration", "Location",
        )

        /** Start the loopback relay for [streamUrl] (fetched with credentials [headers]) on an ephemeral loopback port.
         *  Returns null when [streamUrl] has no origin or path, or when the loopback socket cannot be bound. */
        fun start(
            streamUrl: String,
            headers: Map<String, String>,
            onUpstreamStatus: (Int) -> Unit = {},
        ): LoopbackStreamProxy? {
            val origin = originOf(streamUrl) ?: return null
            val pathAndQuery = pathAndQueryOf(streamUrl) ?: return null
            // pathAndQueryOf keeps any fragment that follows a path, so both the query and the
            // fragment are cut here.
            val srcPath = pathAndQuery.substringBefore('?').substringBefore('#')
            // "/live/index.m3u8" gives directory "/live", prefix "/live/" and pinned path
            // "/live/index.m3u8"; "/index.m3u8" gives an empty directory, so the prefix is
            // "/index.m3u8".
            val directory = srcPath.substringBeforeLast('/', "")
            val prefix = if (directory.isEmpty()) srcPath else "$directory/"
            // A fresh token is drawn for each start, so loopback URLs from one proxy resolve only
            // on that proxy.
            val token = ByteArray(TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
                .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

            // A literal loopback address — never a wildcard, never a routable interface. A bind failure yields null.
            val address = InetAddress.getByName("127.0.0.1")
            // Port 0 asks the OS for a free ephemeral port; port reads back the one actually
            // bound.
            val server = runCatching { HttpServer.create(InetSocketAddress(address, 0), BACKLOG) }.getOrNull()
                ?: return null

            var n = 0
            // With 16 threads and a queue of 16, a 33rd concurrent hand-off is turned away by the
            // executor's default rejection policy.
            val pool = ThreadPoolExecutor(
                MAX_CONNECTIONS, MAX_CONNECTIONS,
                IDLE_THREAD_SECONDS, TimeUnit.SECONDS,
                LinkedBlockingQueue(QUEUE_DEPTH),
                ThreadFactory { r -> Thread(r, "calrolia-stream-proxy-${n++}").apply { isDaemon = true } },
            ).apply { allowCoreThreadTimeOut(true) }

            // The read timeout limits each gap between reads, not the whole transfer, so a long
            // stream keeps flowing as long as bytes arrive within 30 seconds.
            val client = OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(30))
                .writeTimeout(Duration.ofSeconds(10))
                .callTimeout(Duration.ZERO)                 // no whole-call deadline for a long stream
                .followRedirects(false)                     // never auto-follow upstream redirects
                .followSslRedirects(false)
                .build()

            val proxy = LoopbackStreamProxy(
                server, pool, client, streamUrl, origin, prefix, srcPath, token, headers, onUpstreamStatus,
            )
            // The context "/" receives every path; the token and scope checks happen in handle.
            server.createContext("/") { proxy.handle(it) }
            // The executor is set before start, as HttpServer requires.
            server.executor = pool                          // every connection dispatches through the bounded pool
            server.start()
            return proxy
        }

        /** The `/path?query` of a `scheme://host[:port]/path?query` URL, or null otherwise. */
        internal fun pathAndQueryOf(url: String): String? {
            val schemeEnd = url.indexOf("://")
            // Rejects a URL with no "://" and one whose scheme is empty.
            if (schemeEnd <= 0) return null
            val afterScheme = schemeEnd + 3
            if (afterScheme >= url.length) return null
            var i = afterScheme
            while (i < url.length) {
                // Stops at the first "/", "?" or "#" after the authority; a "#" that follows a
                // path stays in the result.
                when (url[i]) {
                    '/' -> return url.substring(i)
                    '?' -> return "/" + url.substring(i)          // query with no path
                    '#' -> return "/"                           // fragment with no path — no query survives
                }
                i++
            }
            return "/"                                          // origin-only URL
        }

        /** Constant-time equality of two strings' UTF-8 bytes — no early exit on the first differing byte. */
        private fun constantTimeEquals(a: String, b: String): Boolean =
            MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
    }
}
