package com.calrolia.desktop.purchased

import com.calrolia.tv.purchased.PurchasedImportOutcome

/** Sends the catalog to the server. */
internal suspend fun sendToServer(
    onSendToServer: suspend (Boolean, String) -> PurchasedImportOutcome,
    apply: Boolean,
    catalog: String,
): PurchasedImportOutcome = onSendToServer(apply, catalog)
