package com.calrolia.desktop.remote

/** The Funnel public port used when a hostname names none. */
const val DEFAULT_FUNNEL_PORT = 443

/**
 * The Funnel public port by itself — `443` when [funnelHostname] has no explicit port, else the
 * port it names.
 *
 * @param funnelHostname the recorded public address
 */
fun recordedFunnelPort(funnelHostname: String): Int =
    funnelPortOf(funnelHostname) ?: DEFAULT_FUNNEL_PORT

/**
 * The live record, for an exposure described by a full `serve status --json` read.
 *
 * @param serveStatusJson the unfiltered read, or `null` when it was not taken
 * @param jellyfinPort the one port the reader looks under
 * @param recordedHostname the recorded public address, or `null` when there is no record
 */
fun recordedFunnelCheck(serveStatusJson: String?, jellyfinPort: Int, recordedHostname: String?): RecordedFunnelCheck =
    recordedFunnelCheck(serveStatusJson, setOf(jellyfinPort), recordedHostname)

/**
 * The live record, for an exposure described by a full `serve status --json` read.
 *
 * @param serveStatusJson the unfiltered read, or `null` when it was not taken
 * @param targetPorts the ports the reader looks under
 * @param recordedHostname the recorded public address, or `null` when there is no record
 */
fun recordedFunnelCheck(
    serveStatusJson: String?,
    targetPorts: Set<Int>,
    recordedHostname: String?,
): RecordedFunnelCheck = recordedFunnelCheck(
    serveStatusJson?.let { parseOwnFunnelPorts(it, targetPorts) },
    recordedHostname,
)

/**
 * The Funnel port candidates in the order to try them — [prefer] first, when it is one.
 *
 * @param prefer the port to start from, or `null` for no preference
 */
fun funnelPortPreference(prefer: Int?): List<Int> = portPreference(prefer, FUNNEL_PORTS)

/**
 * [candidates] in the order to try them — [prefer] first, when it is one of them.
 */
fun portPreference(prefer: Int?, candidates: List<Int>): List<Int> =
    if (prefer != null && prefer in candidates) {
        // The preferred port moves to the front and the rest keep their order, so prefer 8443 with
        // candidates [443, 8443, 10000] gives [8443, 443, 10000].
        listOf(prefer) + candidates.filterNot { it == prefer }
    } else {
        // A null preference, or one not among the candidates, leaves the order unchanged.
        candidates
    }

/**
 * The record [check] describes, corrected for a bridge relay: a present record on a bridge route
 * whose relay is not running counts as missing.
 *
 * @param viaBridge whether the remembered route is a bridge's
 * @param bridgeRunning whether the relay behind that route is up
 */
fun bridgeAdjustedCheck(
    check: RecordedFunnelCheck,
    viaBridge: Boolean,
    bridgeRunning: Boolean,
): RecordedFunnelCheck =
    if (viaBridge && check == RecordedFunnelCheck.Present && !bridgeRunning) {
        // Only Present is downgraded. Unknown and Missing pass through whatever the relay state.
        RecordedFunnelCheck.Missing
    } else {
        check
    }

/**
 * The public ports used by bridge relays.
 */
internal val BRIDGE_PORTS = listOf(48096, 48097, 48098)

/**
 * The sign-in URL in the output of a `funnel --bg …` that tailscale refused for want of tailnet
 * support.
 */
internal fun funnelEnableLinkIn(out: String, err: String): String? =
    TAILSCALE_LINK.find("$out\n$err")?.value

/**
 * A Tailscale login URL, as printed when Funnel needs enabling.
 */
val TAILSCALE_LINK = Regex("""https://login\.tailscale\.com/\S+""")

/**
 * The public port a Funnel hostname names explicitly.
 *
 * @param funnelHostname the hostname as stored, optionally `host:port` or `host:port/path`
 * @return the port, or `null` when there is no explicit port or the suffix after the last `:` is
 *   not one
 */
internal fun funnelPortOf(funnelHostname: String): Int? {
    val bare = funnelHostname.removePrefix("https://").removePrefix("http://").substringBefore('/')
    // No colon, or nothing after it: no explicit port.
    val idx = bare.lastIndexOf(':')
    // A colon at index 0 has no host before it.
    if (idx <= 0 || idx == bare.length - 1) return null
    val suffix = bare.substring(idx + 1)
    // This rejects signs and spaces. toIntOrNull alone would accept "+443" or "-1".
    if (!suffix.all { it.isDigit() }) return null
    // Still null when the digits overflow an Int.
    val port = suffix.toIntOrNull() ?: return null
    // A port of 0 or 70000 counts as no port, so the caller falls back to 443.
    return port.takeIf { it in (1..65535) }
}

/**
 * Whether the record and the live ports still name the same exposure.
 *
 * @param ourFunnelPorts our live Funnel ports, or `null` when they were not read
 * @param recordedHostname the recorded public address, or `null` when there is no record
 */
internal fun recordedFunnelCheck(
    ourFunnelPorts: Set<Int>?,
    recordedHostname: String?,
): RecordedFunnelCheck {
    val hostname = recordedHostname?.trim().orEmpty()
    // A whitespace-only record or an unread status gives Unknown, never Missing.
    if (hostname.isEmpty() || ourFunnelPorts == null) return RecordedFunnelCheck.Unknown
    // "host" maps to 443 and "host:8443" to 8443.
    val ours = recordedFunnelPort(hostname)
    return if (ours in ourFunnelPorts) RecordedFunnelCheck.Present else RecordedFunnelCheck.Missing
}
