package com.calrolia.desktop.purchased

import androidx.compose.runtime.MutableState

/** Unpublishes the current state. */
internal suspend fun unpublishCurrent(state: MutableState<ImportPurchases.State>): ImportPurchases.State =
    ImportPurchases.unpublish(state.value)
