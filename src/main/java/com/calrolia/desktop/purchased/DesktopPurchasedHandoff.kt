/*
 * Passes a purchased title's watch link to the system browser, accepting only absolute https URIs
 * with a host; every rejection or failure returns false instead of throwing.
 */
package com.calrolia.desktop.purchased

import com.calrolia.tv.purchased.PurchasedTitle
import java.awt.Desktop
import java.net.URI

object DesktopPurchasedHandoff {
    /** @return true only when the OS accepted the https handoff */
    fun open(purchased: PurchasedTitle): Boolean = open(purchased.watchUrl)

    fun open(watchUrl: String?): Boolean {
        val url = watchUrl?.trim().orEmpty()
        if (!url.startsWith("https://")) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.host.isNullOrBlank()) return false

        return runCatching {
            // Exceptions from getDesktop or browse become false through getOrDefault.
            val desktop = Desktop.getDesktop().takeIf { Desktop.isDesktopSupported() }
                ?: return false
            if (!desktop.isSupported(Desktop.Action.BROWSE)) return false
            desktop.browse(uri)
            true
        }.getOrDefault(false)
    }
}
