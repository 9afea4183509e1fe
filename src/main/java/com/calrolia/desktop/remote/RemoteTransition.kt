package com.calrolia.desktop.remote

/** A watch-from-anywhere on/off change, with who requested it if known. */
data class RemoteTransition(val turnedOn: Boolean, val requestedBy: String?) {
    /** User-facing text for the change; a blank requester is left out. */
    val message: String
        get() {
            // Null or blank gives no suffix; "Den" gives "Watch from anywhere is now ON (requested
            // from Den)."
            val who = if (requestedBy.isNullOrBlank()) "" else " (requested from $requestedBy)"
            return if (turnedOn) {
                "Watch from anywhere is now ON$who."
            } else {
                "Watch from anywhere has been turned OFF$who. Your library is only reachable at home."
            }
        }
}
