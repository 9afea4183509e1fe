package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The small HTTP server every stand-in listens with: 127.0.0.1 only, [handle] on daemon threads named [name]. */
class LoopbackHttp(private val name: String, private val handle: (HttpExchange) -> Unit) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }
}
