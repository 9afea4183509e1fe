package com.calrolia.desktop

import com.calrolia.tv.purchased.PurchasedImportOutcome

/**
 * Send a purchased-catalog JSON to the family's own server.
 *
 * Clean seam delegation, nothing decided here: [apply] is passed straight through to the server.
 */
internal suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome =
    // Any failure reaching the server is reported as unreachable rather than thrown.
    runCatching {
        // The apply flag is forwarded unchanged; this function never chooses between its values.
        deps.catalog.importPurchasedCatalog(apply, catalogJson)
    }.getOrElse {
        // Any exception becomes Unreachable with this fixed message, and the original error is
        // dropped.
        PurchasedImportOutcome.Unreachable(
            "Calrolia could not reach your server to send the list. Try again in a moment.",
        )
    }
