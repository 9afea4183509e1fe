package com.calrolia.desktop.purchased

import androidx.compose.runtime.MutableState
import java.io.File

/** Scans the picked file into the next state. */
internal suspend fun scanPicked(picked: File, state: MutableState<ImportPurchases.State>): ImportPurchases.State =
    ImportPurchases.scan(state.value, picked)
