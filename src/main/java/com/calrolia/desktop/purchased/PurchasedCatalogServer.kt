package com.calrolia.desktop.purchased

import com.calrolia.desktop.companion.isHomeNetworkPeer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serves the purchase catalog to televisions on the local network.
 *
 * Only home-network peers are answered; anyone else gets a 403. The catalog
 * file is sent as raw bytes, untransformed, straight from the resolved file.
 *
 * Served only while there is something to serve: with no catalog file there
 * is no socket.
 */
class PurchasedCatalogServer(
    private val catalogFile: () -> File,
    private val port: Int = DEFAULT_PORT,
    private val bindAddress: String = BIND_ALL,
    private val peerOf: (HttpExchange) -> InetAddress? = { it.remoteAddress?.address },
    private val log: (String) -> Unit = { System.err.println(it) },
) : AutoCloseable {

    private var http: HttpServer? = null

    @Volatile
    var status: ServeStatus = ServeStatus.Off
        private set

    /** The port actually bound, or the configured port while not listening. */
    val boundPort: Int
        get() = http?.address?.port ?: port

    /**
     * Reconcile the socket with the file on disk, so the socket exists if and
     * only if there is a file to answer with.
     *
     * Any failure to start listening is caught here and returned as
     * [ServeStatus.Blocked] with a message meant for the user.
     */
    @Synchronized
    fun refresh(): ServeStatus {
        val present = runCatching { catalogFile().isFile }.getOrDefault(false)
        if (!present) {
            stopServer()
            status = ServeStatus.Off
            return status
        }
        if (http != null) {
            status = ServeStatus.Serving(boundPort)
            return status
        }
        status = try {
            start()
            ServeStatus.Serving(boundPort)
        } catch (t: Throwable) {
            log("$LOG_PREFIX lan=blocked port=$port why=${t.javaClass.simpleName}")
            ServeStatus.Blocked(BLOCKED_MESSAGE)
        }
        return status
    }

    private fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(bindAddress), port), BACKLOG)
        server.executor = Executors.newFixedThreadPool(THREADS) { r ->
            Thread(r, "calrolia-purchases").apply { isDaemon = true }
        }
        server.createContext(PATH_PURCHASES) { exchange -> handle(exchange, ::purchases) }
        server.start()
        http = server
        log("$LOG_PREFIX lan=listening addr=$bindAddress:${server.address.port}")
    }

    private fun stopServer() {
        http?.let {
            it.stop(0)
            (it.executor as? ExecutorService)?.shutdown()
            log("$LOG_PREFIX lan=closed")
        }
        http = null
    }

    @Synchronized
    override fun close() {
        stopServer()
        status = ServeStatus.Off
    }

    // ---- routing -----------------------------------------------------------

    /**
     * Peer check -> route -> always close the exchange, whatever happened.
     */
    private fun handle(exchange: HttpExchange, body: (HttpExchange) -> Unit) {
        try {
            val peer = peerOf(exchange)
            if (peer == null || !peer.isHomeNetworkPeer()) {
                val shown = peer?.hostAddress ?: "unknown"
                log("$LOG_PREFIX lan=refused peer=$shown why=not-home-network")
                error(exchange, 403, CODE_NOT_HOME, NOT_HOME_MESSAGE)
                return
            }
            body(exchange)
        } catch (t: IOException) {
            // The peer went away mid-exchange; nothing to answer.
            log("$LOG_PREFIX lan=dropped why=${t.javaClass.simpleName}")
        } catch (t: Throwable) {
            log("$LOG_PREFIX lan=error why=${t.javaClass.simpleName}")
            runCatching {
                error(exchange, 500, CODE_INTERNAL, INTERNAL_MESSAGE)
            }
        } finally {
            exchange.close()
        }
    }

    /**
     * GET /calrolia/purchases -> the Hub's catalog as bytes.
     */
    internal fun purchases(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") {
            error(exchange, 405, CODE_METHOD, "Use GET for $PATH_PURCHASES.")
            return
        }
        val file = runCatching { catalogFile() }.getOrNull()
        if (file == null || !file.isFile) {
            noCatalog(exchange)
            return
        }
        // Read at request time; the file may change or vanish between requests.
        val size = runCatching { file.length() }.getOrDefault(0L)
        if (size <= 0L) {
            noCatalog(exchange)
            return
        }
        if (size > MAX_CATALOG_BYTES) {
            error(exchange, 413, CODE_TOO_LARGE, TOO_LARGE_MESSAGE)
            return
        }
        // The whole file is read before any header is sent, so a failed read
        // can still answer with a 500.
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes == null) {
            error(exchange, 500, CODE_INTERNAL, INTERNAL_MESSAGE)
            return
        }
        if (bytes.size > MAX_CATALOG_BYTES) {
            error(exchange, 413, CODE_TOO_LARGE, TOO_LARGE_MESSAGE)
            return
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.add("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun noCatalog(exchange: HttpExchange) {
        error(exchange, 404, CODE_NO_CATALOG, NO_CATALOG_MESSAGE) { put("product", PRODUCT) }
    }

    /** Whether the server is listening, and if not, why. */
    sealed interface ServeStatus {
        /** No catalog file: no socket. */
        data object Off : ServeStatus
        /** Listening on [port]. */
        data class Serving(val port: Int) : ServeStatus
        /** The socket could not be opened; [why] is the sentence shown to the user. */
        data class Blocked(val why: String) : ServeStatus
    }

    // ---- wire --------------------------------------------------------------

    private fun json(exchange: HttpExchange, status: Int, payload: JsonObject) {
        val bytes = payload.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.responseHeaders.add("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(
        exchange: HttpExchange,
        status: Int,
        code: String,
        message: String,
        extra: JsonObjectBuilder.() -> Unit = {},
    ) {
        val payload = buildJsonObject {
            put("error", buildJsonObject {
                put("code", code)
                put("message", message)
            })
            extra()
        }
        json(exchange, status, payload)
    }

    companion object {

        const val PRODUCT = "calrolia-hub"

        const val DEFAULT_PORT = 48090

        /**
         * Every interface; [isHomeNetworkPeer] is what keeps non-home peers out.
         */
        const val BIND_ALL = "0.0.0.0"

        const val PATH_PURCHASES = "/calrolia/purchases"

        const val CODE_NOT_HOME = "not_on_home_network"
        const val CODE_NO_CATALOG = "no_catalog"
        const val CODE_TOO_LARGE = "too_large"
        const val CODE_METHOD = "method_not_allowed"
        const val CODE_INTERNAL = "internal_error"

        /** Largest catalog file that is served (16 MiB). */
        const val MAX_CATALOG_BYTES = 16L * 1024 * 1024

        private const val BACKLOG = 8
        private const val THREADS = 2

        const val LOG_PREFIX = "[PurchasedCatalogServer]"
        const val NOT_HOME_MESSAGE = "This only answers devices on your own home network."
        const val NO_CATALOG_MESSAGE = "This computer has no purchase list yet."
        const val TOO_LARGE_MESSAGE = "That file is too large to be a purchase list."
        const val INTERNAL_MESSAGE = "Calrolia could not read the purchase list on this computer."
        const val BLOCKED_MESSAGE =
            "Your list is saved, but Calrolia could not open the door your televisions come in by. " +
            "Windows may have blocked it - allow Calrolia on your private network - " +
            "or another program is already using it."
    }
}
