package com.calrolia.desktop

import com.calrolia.tv.purchased.PurchasedImportOutcome

/**
 * Sends the purchased catalog to the server. Any failure becomes an [PurchasedImportOutcome.Unreachable]
 * outcome instead of being thrown.
 */
internal suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome =
    try {
        deps.catalog.importPurchasedCatalog(apply, catalogJson)
    } catch (_: Throwable) {
        PurchasedImportOutcome.Unreachable("Calrolia could not reach your server to send the list. Try again in a moment.")
    }
