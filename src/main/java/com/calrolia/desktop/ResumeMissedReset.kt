package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clear the resume-missed flag six seconds after it was set. */
suspend fun resetResumeMissedAfterDelay(resumeMissed: MutableState<Boolean>) {
    if (resumeMissed.value) {
        // A cancel during this wait leaves the flag set.
        delay(6000)
        resumeMissed.value = false
    }
}
