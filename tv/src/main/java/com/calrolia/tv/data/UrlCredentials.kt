package com.calrolia.tv.data

import java.net.URI

/** Query parameters that carry a credential. */
private val CREDENTIAL_PARAMS = setOf("api_key", "apikey", "access_token", "x-emby-token", "x-mediabrowser-token", "token")

/** `scheme://host[:port]` of [url], lowercased, without a default port; null when it does not parse. */
fun originOf(url: String): String? = runCatching {
    val uri = URI(url.trim())
    val scheme = uri.scheme?.lowercase() ?: return null
    val host = uri.host?.lowercase() ?: return null
    val defaultPort = when (scheme) { "http" -> 80; "https" -> 443; else -> -1 }
    if (uri.port == -1 || uri.port == defaultPort) "$scheme://$host" else "$scheme://$host:${uri.port}"
}.getOrNull()

/** [authHeaders] when [url] is on the same origin as [streamUrl]; credentials never go to another origin. */
fun headersForSameOrigin(url: String, streamUrl: String, authHeaders: Map<String, String>): Map<String, String> {
    val origin = originOf(url) ?: return emptyMap()
    return if (origin == originOf(streamUrl)) authHeaders else emptyMap()
}

/** [url] without user info and without credential query parameters. */
fun stripUrlCredentials(url: String): String {
    val schemeEnd = url.indexOf("://")
    var out = url
    if (schemeEnd >= 0) {
        val authorityStart = schemeEnd + 3
        val authorityEnd = url.indexOfAny(charArrayOf('/', '?', '#'), authorityStart).let { if (it < 0) url.length else it }
        val at = url.lastIndexOf('@', authorityEnd - 1)
        if (at >= authorityStart) out = url.substring(0, authorityStart) + url.substring(at + 1)
    }
    val q = out.indexOf('?').takeIf { it >= 0 } ?: return out
    val fragment = out.indexOf('#', q).let { if (it < 0) out.length else it }
    val kept = out.substring(q + 1, fragment).split('&')
        .filter { it.isNotEmpty() && it.substringBefore('=').lowercase() !in CREDENTIAL_PARAMS }
    return out.substring(0, q) + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + out.substring(fragment)
}

/** [text] with URL credentials, token parameters and auth header values masked; "" if it cannot be redacted. */
fun redactedOrEmpty(text: String): String = runCatching {
    text.replace(Regex("""([a-zA-Z][a-zA-Z0-9+.-]*://)[^/\s@]+@""")) { "${it.groupValues[1]}" }
        .replace(Regex("""(?i)\b(${CREDENTIAL_PARAMS.joinToString("|") { Regex.escape(it) }})=[^&\s"']+""")) { "${it.groupValues[1]}=REDACTED" }
        .replace(Regex("""(?i)\b(Token|Bearer)([=:\s]+"?)[A-Za-z0-9._~+/=-]{8,}""")) { "${it.groupValues[1]}${it.groupValues[2]}REDACTED" }
}.getOrDefault("")
