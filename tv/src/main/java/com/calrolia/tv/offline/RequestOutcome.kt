package com.calrolia.tv.offline

/** The answer to a download request: queued, or refused with the reason to show. */
sealed interface RequestOutcome {
    data object Queued : RequestOutcome

    data class Refused(val message: String?) : RequestOutcome
}
