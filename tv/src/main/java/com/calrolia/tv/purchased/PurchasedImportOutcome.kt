package com.calrolia.tv.purchased

/** What became of a purchase list sent to the family's server. */
sealed interface PurchasedImportOutcome {
    /** A sentence a person can read about it. */
    val message: String

    /** The server took the list; with [applied] false it was a dry run that changed nothing. */
    data class Imported(val applied: Boolean, override val message: String) : PurchasedImportOutcome

    /** The server answered but would not take the list. */
    data class Rejected(override val message: String) : PurchasedImportOutcome

    /** The server could not be reached. */
    data class Unreachable(override val message: String) : PurchasedImportOutcome
}
