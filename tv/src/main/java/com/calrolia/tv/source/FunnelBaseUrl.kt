package com.calrolia.tv.source

/** The https address of a home server's funnel host; an address that already names its scheme is kept. */
fun funnelBaseUrl(funnelHostname: String): String {
    val host = funnelHostname.trim().trimEnd('/')
    return if (host.startsWith("https://") || host.startsWith("http://")) host else "https://$host"
}
