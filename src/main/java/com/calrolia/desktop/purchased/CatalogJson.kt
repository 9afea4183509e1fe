package com.calrolia.desktop.purchased

import androidx.compose.runtime.MutableState

/** The current state's catalog as JSON. */
internal suspend fun catalogJson(state: MutableState<ImportPurchases.State>): String =
    ImportPurchases.catalogJsonFor(state.value)
