package com.calrolia.desktop.remote

import java.net.URI

/** Reads the parts of a backend endpoint URL. */
internal object BackendEndpoint {
    /**
     * The host [url] names (a bare `host[:port]` is read as http), or null when it names none. An IPv6
     * literal keeps its brackets.
     */
    fun tryHost(url: String): String? {
        val spec = if ("://" in url) url else "http://$url"
        return runCatching { URI(spec).host }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
