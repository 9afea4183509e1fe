package com.calrolia.tv.remote

import com.calrolia.tv.source.funnelBaseUrl
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Whether a published funnel answers from the public side. */
object FunnelProbe {
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches [indexUrl] (a bare host gets https); any HTTP answer below 500 counts, since a funnel whose server is
     * gone answers 502. No answer, a bad address or a server error is false.
     */
    suspend fun answers(indexUrl: String): Boolean = withContext(Dispatchers.IO) {
        val request = runCatching { Request.Builder().url(funnelBaseUrl(indexUrl)).build() }.getOrNull() ?: return@withContext false
        try {
            http.newCall(request).execute().use { it.code < 500 }
        } catch (_: IOException) {
            false
        }
    }
}
