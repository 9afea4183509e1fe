package com.calrolia.desktop.remote

import com.calrolia.desktop.companion.ClaimServer
import com.calrolia.tv.setup.CompanionLan
import com.calrolia.tv.setup.OkHttpCompanionLan

/**
 * A one-shot status peek at a companion: one status request, reporting whether it answers and
 * whether it has been claimed. It claims nothing, and any failure is reported as no answer
 * without retrying.
 */
internal object CompanionProbe {
    suspend fun at(host: String, lan: CompanionLan = OkHttpCompanionLan(), port: Int = ClaimServer.DEFAULT_PORT): CompanionSighting {
        val clean = host.trim()
        // A blank host returns NoAnswer without sending any request.
        if (clean.isEmpty()) return CompanionSighting.NoAnswer
        // An IPv6 literal needs its brackets to be one URL host; a name or v4 passes through.
        val bracketed = if (clean.contains(':') && !clean.startsWith("[")) "[$clean]" else clean
        // Any thrown failure becomes NoAnswer, with no retry.
        val status = runCatching { lan.status("http://$bracketed:$port") }.getOrNull()
            ?: return CompanionSighting.NoAnswer
        val id = status.companionId.trim()
        // A blank id counts as no answer, so Claimed and Unclaimed always carry a non-empty,
        // trimmed id.
        if (id.isEmpty()) return CompanionSighting.NoAnswer
        return if (status.claimed) CompanionSighting.Claimed(id) else CompanionSighting.Unclaimed(id)
    }
}
