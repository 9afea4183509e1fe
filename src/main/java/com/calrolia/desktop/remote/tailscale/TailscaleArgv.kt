package com.calrolia.desktop.remote.tailscale

/**
 * Pure argv builders for the `tailscale` CLI, kept free of process
 * handling.
 */
object TailscaleArgv {

    /** Hard cap for `tailscale status --json`. */
    const val STATUS_TIMEOUT_SECONDS = 10L

    /** Hard cap for `tailscale up`. */
    const val UP_TIMEOUT_SECONDS = 8L

    /** Hard cap for `tailscale serve status --json`. */
    const val SERVE_STATUS_TIMEOUT_SECONDS = 10L

    /** Hard cap for `tailscale funnel --bg …`. */
    const val FUNNEL_TIMEOUT_SECONDS = 20L

    /** Hard cap for `tailscale funnel --https=<port> off`. */
    const val FUNNEL_OFF_TIMEOUT_SECONDS = 15L

    /**
     * Every argv here leaves out the executable. Because ProcessBuilder treats the first entry as
     * the program, the caller must prepend it.
     */
    fun status(): List<String> = listOf("status", "--json", "--peers=false")

    /**
     * `tailscale up [--accept-dns=false] [--hostname=<h>]` — adds the given hostname argument
     * when a non-empty name (after trimming) is supplied.
     *
     * The hostname is passed as its own argv entry; no shell parses it.
     */
    fun up(acceptDnsFalse: Boolean = false, hostname: String? = null): List<String> = buildList {
        add("up")
        // Only the false form is ever emitted. Leaving it out keeps the CLI's default.
        if (acceptDnsFalse) add("--accept-dns=false")
        // A blank or whitespace-only name adds no flag. For example, " box " becomes
        // "--hostname=box".
        val h = hostname?.trim()
        if (!h.isNullOrEmpty()) add("--hostname=${h}")
    }

    /** `tailscale serve status --json` — the current serve/funnel configuration. */
    fun serveStatus(): List<String> = listOf("serve", "status", "--json")

    /**
     * Enable Funnel for the given loopback port on HTTPS port [funnelPort].
     *
     *  - `--bg`           run in background mode.
     *  - `--yes`          accept the confirmation prompt non-interactively.
     *  - `--https=<port>` (only when funnelPort != 443) route the funnel
     *                     to a non-default HTTPS port; placed before the
     *                     positional argument.
     *  - positional       the local TCP port the loopback server is
     *                     listening on.
     */
    fun funnel(funnelPort: Int, loopbackPort: Int): List<String> = buildList {
        add("funnel")
        add("--bg")
        add("--yes")
        // 443 needs no flag. funnel(8443, 7000) gives [funnel, --bg, --yes, --https=8443, 7000],
        // and funnel(443, 7000) gives [funnel, --bg, --yes, 7000].
        if (funnelPort != 443) add("--https=${funnelPort}")
        add(loopbackPort.toString())
    }

    /** `tailscale funnel --https=<port> off` — clear the routing for [funnelPort] only. */
    fun funnelOff(funnelPort: Int): List<String> =
        listOf("funnel", "--https=${funnelPort}", "off")
}
