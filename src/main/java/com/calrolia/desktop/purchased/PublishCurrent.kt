package com.calrolia.desktop.purchased

import androidx.compose.runtime.MutableState

/** Publishes the current state. */
internal suspend fun publishCurrent(state: MutableState<ImportPurchases.State>): ImportPurchases.State =
    ImportPurchases.publish(state.value)
