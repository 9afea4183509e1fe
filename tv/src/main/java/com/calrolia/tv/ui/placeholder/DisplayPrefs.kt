package com.calrolia.tv.ui.placeholder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Display settings the placeholder tiles follow: video previews play only while allowed and the window has focus. */
object DisplayPrefs {
    private var previewsOn by mutableStateOf(false)
    private var focusedNow by mutableStateOf(true)

    /** Whether tiles may play their video previews now; read from composition, so tiles follow changes. */
    val playsVideoPreviews: Boolean get() = previewsOn && focusedNow

    fun setPersonalVideoPreviews(on: Boolean) {
        previewsOn = on
    }

    fun setWindowFocused(focused: Boolean) {
        focusedNow = focused
    }
}
