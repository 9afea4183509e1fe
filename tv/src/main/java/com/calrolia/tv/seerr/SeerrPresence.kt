package com.calrolia.tv.seerr

/** This server's Seerr request service (Jellyseerr or Overseerr), as far as it is known. */
sealed interface SeerrService {
    data object NotFound : SeerrService

    data class Found(val url: String) : SeerrService
}

/** Finds and remembers the Seerr request service beside each server. */
interface SeerrPresence {
    /** Forgets what was found for the current server, as a server change asks. */
    suspend fun forget()
}
