package com.calrolia.desktop.purchased

import androidx.compose.runtime.MutableState
import java.io.File

/** Saves the current state to [target]. */
internal suspend fun saveCopyTo(target: File, state: MutableState<ImportPurchases.State>): ImportPurchases.State =
    ImportPurchases.save(state.value, target)
