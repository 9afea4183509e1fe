package com.calrolia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Backed by Compose state, so readers recompose when it changes; starts false.
 */
class MutableBusy { var busy by mutableStateOf(false) }
