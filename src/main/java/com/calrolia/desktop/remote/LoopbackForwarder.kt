package com.calrolia.desktop.remote

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Relays connections accepted on a loopback port to a target address and port.
 *
 * The listening socket is bound to 127.0.0.1 only, so the forwarder is never reachable from the LAN.
 */
class LoopbackForwarder(
    private val server: ServerSocket,
    /** Where each connection is relayed. */
    val targetAddress: InetAddress,
    /** What that is called, for the log line. */
    val targetName: String,
    /** The target's Jellyfin port. */
    val targetPort: Int,
    private val maxConnections: Int = MAX_CONNECTIONS,
) {

    /** Loopback port the remote is pointed at. */
    val port: Int get() = server.localPort

    /**
     * Written by stop() and by the acceptor on giving up; read by the acceptor and connection
     * threads, so it must be volatile.
     */
    @Volatile private var running = true
    /**
     * Connection threads add and remove sockets while stop() walks a snapshot, so the set must be
     * concurrent.
     */
    private val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val accepted = AtomicLong()
    private val refused = AtomicLong()
    /**
     * Counts a connection from accept until serve's finally, including one whose thread has not
     * started yet.
     */
    private val live = AtomicInteger()
    private val acceptFailures = AtomicInteger()
    private val acceptor: Thread

    init {
        // The acceptor starts in the constructor, so a forwarder is already accepting when
        // returned. As a daemon thread it never keeps the process alive.
        acceptor = Thread(::acceptLoop, "calrolia-bridge-accept-${server.localPort}").apply {
            isDaemon = true
            start()
        }
    }

    /** Connections this forwarder has taken. */
    val acceptedCount: Long get() = accepted.get()
    val refusedCount: Long get() = refused.get()
    val liveConnections: Int get() = live.get()

    /** Back-to-back accept() failures since the last good accept. */
    val acceptFailureCount: Int get() = acceptFailures.get()

    /** Whether this forwarder can still carry traffic: the acceptor is running and the listening socket is open. */
    val isRunning: Boolean get() = running && !server.isClosed

    private fun acceptLoop() {
        while (running) {
            val client = try {
                server.accept().also { acceptFailures.set(0) }
            } catch (e: Throwable) {
                // stop() closing the listener makes accept() throw; that is shutdown, not a
                // failure to count.
                if (!running || server.isClosed) return
                val consecutive = acceptFailures.incrementAndGet()
                if (consecutive >= MAX_CONSECUTIVE_ACCEPT_FAILURES) {
                    // Too many failures in a row: stop, so a replacement can be raised instead of spinning here.
                    log("accept failed $consecutive times in a row on 127.0.0.1:${server.localPort}" +
                            " - stopping the bridge so the self-heal can raise a new one")
                    // Makes isRunning report false, so the caller can tell this forwarder is dead.
                    running = false
                    try { server.close() } catch (_: Throwable) {}
                    return
                }
                // Back off before retrying rather than hammering a failing socket.
                try { Thread.sleep(backoffMs(consecutive)) } catch (_: Throwable) {}
                continue
            }
            // Refuse connections past the cap.
            if (live.incrementAndGet() > maxConnections) {
                live.decrementAndGet()
                refused.incrementAndGet()
                runCatching { client.close() }
                continue
            }
            accepted.incrementAndGet()
            val started = runCatching {
                // Only the acceptor increments accepted, so this number includes this connection.
                Thread({ serve(client) }, "calrolia-bridge-conn-${accepted.get()}").apply {
                    isDaemon = true
                }.start()
            }.isSuccess
            // serve() never ran, so its finally cannot release the slot; release it here.
            if (!started) {
                live.decrementAndGet()
                runCatching { client.close() }
            }
        }
    }

    private fun serve(client: Socket) {
        var upstream: Socket? = null
        try {
            client.tcpNoDelay = true
            client.soTimeout = CLIENT_IDLE_MS

            // This local shadows the listening socket: inside serve, server is the upstream
            // connection.
            val server = Socket()
            server.tcpNoDelay = true
            server.connect(InetSocketAddress(targetAddress, targetPort), CONNECT_TIMEOUT_MS)
            // Set only after connect succeeds; if connect throws, finally closes just the client.
            upstream = server
            // Tracked after connecting, so a stop() during connect is caught by track() closing
            // them.
            track(client)
            track(server)

            val up = server.getInputStream()
            val down = client.getOutputStream()

            val upIn = client.getInputStream()
            val upOut = server.getOutputStream()

            // The response can still be arriving after the request half closes, so the downstream is
            // drained rather than torn down as soon as the client stops sending.
            val requestDone = AtomicLong()
            val responder = Thread({
                try {
                    pump(up, down, requestDone)
                } finally {
                    // Half-close first so the client reads a clean end of response before the
                    // socket closes.
                    runCatching { client.shutdownOutput() }
                    close(client)
                }
            }, "calrolia-bridge-down").apply { isDaemon = true }.also { it.start() }

            // Runs on this thread until the client reaches end of stream, errors, or idles past
            // CLIENT_IDLE_MS.
            pump(upIn, upOut, null)
            // Half-close upstream: the target sees the request end but can keep responding.
            runCatching { server.shutdownOutput() }

            drain(responder, requestDone)
        } catch (_: Throwable) {
        } finally {
            // Runs exactly once per served connection, so the live count drops once. Closing the
            // sockets also unblocks a responder drain() gave up on.
            close(client)
            upstream?.let(::close)
            live.decrementAndGet()
        }
    }

    /**
     * Returns when the responder ends or 10,000 ms pass with no new response bytes, counted in 50
     * ms slices (200 quiet slices). Any progress resets the count.
     */
    private fun drain(responder: Thread, requestDone: AtomicLong) {
        var idle = 0L
        var last = requestDone.get()
        while (responder.isAlive && idle < DRAIN_IDLE_MS) {
            try { responder.join(DRAIN_SLICE_MS) } catch (_: Throwable) {}
            val now = requestDone.get()
            if (now != last) {
                last = now
                idle = 0L
            } else {
                idle += DRAIN_SLICE_MS
            }
        }
    }

    /**
     * Returns on end of stream or any error. Flushing each chunk keeps interactive traffic from
     * waiting on a full buffer.
     */
    private fun pump(from: InputStream, to: OutputStream, progress: AtomicLong?) {
        val buf = ByteArray(BUFFER_BYTES)
        try {
            while (true) {
                val read = from.read(buf)
                if (read < 0) return
                to.write(buf, 0, read)
                to.flush()
                progress?.addAndGet(read.toLong())
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * A socket tracked after stop() took its snapshot would be missed, so close it here.
     */
    private fun track(s: Socket) {
        open += s
        if (!running) close(s)
    }

    private fun close(s: Socket) {
        open -= s
        runCatching { s.close() }
    }

    /** Stop listening and drop every connection we are carrying. */
    fun stop() {
        // Cleared before closing the listener so the acceptor's catch sees shutdown and returns.
        running = false
        runCatching { server.close() }
        // Iterate a copy, because close() removes from the set.
        for (s in open.toList()) close(s)
        // Give the acceptor a moment to exit.
        runCatching { acceptor.join(1_000L) }
    }

    override fun toString(): String =
        "LoopbackForwarder(127.0.0.1:$port -> $targetName[${targetAddress.hostAddress}]:$targetPort)"

    private fun log(message: String) {
        System.err.println("[Bridge] $message")
    }

    /** Whether this forwarder relays to [target]. */
    fun matches(target: HubTarget.LanBridge): Boolean =
        targetAddress == target.address &&
            targetPort == target.jellyfinPort &&
            targetName == target.host

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val BUFFER_BYTES = 32_768
        private const val STOP_JOIN_MS = 1_000L
        /** How long to wait after the last response byte before giving up - see [drain]. */
        const val DRAIN_IDLE_MS = 10_000L
        private const val DRAIN_SLICE_MS = 50L

        /** Read timeout for an idle client. */
        const val CLIENT_IDLE_MS = 15 * 60 * 1000

        /** See [maxConnections]. */
        const val MAX_CONNECTIONS = 128

        /**
         * How many back-to-back accept() failures before the acceptor gives up and dies. A successful
         * accept resets the count, so only a listener that keeps failing reaches it.
         */
        const val MAX_CONSECUTIVE_ACCEPT_FAILURES = 8
        /**
         * Backoff per consecutive failure: 1→25 ms, 2→50, 3→100, 4→200, 5→400, and 6 or more →
         * 800. The shift is capped at 5.
         */
        private const val BACKOFF_BASE_MS = 25L
        private const val BACKOFF_MAX_MS = 800L
        /**
         * Pending-connection queue length passed to ServerSocket.
         */
        private const val BACKLOG = 64

        /** Twenty-five milliseconds, doubling per consecutive failure, capped at [BACKOFF_MAX_MS]. */
        internal fun backoffMs(consecutiveFailures: Int): Long =
            (BACKOFF_BASE_MS shl (consecutiveFailures - 1).coerceIn(0, 5)).coerceAtMost(BACKOFF_MAX_MS)

        /**
         * Relay [targetAddress] by way of a loopback port the remote can be pointed at. Returns null only
         * if every allowed port is taken on loopback.
         *
         * [preferPort] goes first when free.
         */
        fun start(
            targetAddress: InetAddress,
            targetPort: Int,
            targetName: String = targetAddress.hostAddress,
            preferPort: Int? = null,
            candidates: List<Int> = BRIDGE_PORTS,
        ): LoopbackForwarder? {
            val loopback = InetAddress.getByName("127.0.0.1")
            for (port in portPreference(preferPort, candidates)) {
                // A port that fails to bind is skipped in favour of the next candidate.
                val server = runCatching {
                    ServerSocket(port, BACKLOG, loopback)
                }.getOrNull() ?: continue

                return LoopbackForwarder(server, targetAddress, targetName, targetPort)
            }
            // Reached only when no candidate port could be bound.
            return null
        }

        /** Convenience for a candidate chosen by the resolver. */
        fun start(
            target: HubTarget.LanBridge,
            preferPort: Int? = null,
            candidates: List<Int> = BRIDGE_PORTS,
        ): LoopbackForwarder? =
            start(
                targetAddress = target.address,
                targetPort = target.jellyfinPort,
                targetName = target.host,
                preferPort = preferPort,
                candidates = candidates,
            )
    }
}
