package com.calrolia.desktop.companion.bringup

import kotlinx.coroutines.delay

/** Suspending sleep used by the bring-up between attempts. */
internal suspend fun bringUpDelay(millis: Long) = delay(millis)
