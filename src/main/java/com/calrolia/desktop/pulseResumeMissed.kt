/*
 * Keeps the resume-missed flag raised for six seconds, then clears it, and does nothing if it is
 * unset.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun pulseResumeMissed(resumeMissedState: MutableState<Boolean>) {
    if (isResumeMissed(resumeMissedState)) {
        delay(6000)
        setResumeMissed(resumeMissedState, false)
    }
}
