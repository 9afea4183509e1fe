package com.calrolia.tv.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** One throughput reading: [bytes] read in [transferMs]; [budgetSpent] when time ran out before the byte budget. */
data class LinkReading(val bytes: Long, val transferMs: Long, val budgetSpent: Boolean)

/** Measures how fast a link delivers. */
interface LinkProber {
    /** The reading for [url] fetched with [headers], or null when the link could not be read. */
    suspend fun probe(url: String, headers: Map<String, String>): LinkReading?
}

/** Reads up to [byteBudget] bytes of a link over HTTP, for at most [timeBudgetMs]. */
class HttpLinkProber(
    private val byteBudget: Long = 4L * 1024 * 1024,
    private val timeBudgetMs: Long = 5_000,
) {
    private val client = OkHttpClient.Builder().connectTimeout(timeBudgetMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeBudgetMs, TimeUnit.MILLISECONDS).build()

    /** Blocking read of [url]; null on a refused request, throws on a failed connection. */
    fun probeBlocking(url: String, headers: Map<String, String>): LinkReading? {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
            .header("Range", "bytes=0-${byteBudget - 1}").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val source = response.body.byteStream()
            val buffer = ByteArray(64 * 1024)
            val started = System.nanoTime()
            var bytes = 0L
            var elapsedMs = 0L
            while (bytes < byteBudget) {
                val n = source.read(buffer, 0, minOf(buffer.size.toLong(), byteBudget - bytes).toInt())
                elapsedMs = (System.nanoTime() - started) / 1_000_000
                if (n < 0) break
                bytes += n
                if (elapsedMs >= timeBudgetMs) return LinkReading(bytes, elapsedMs, budgetSpent = true)
            }
            return LinkReading(bytes, elapsedMs, budgetSpent = false)
        }
    }
}
