package com.calrolia.desktop.purchased

/** Turns the share on. */
internal suspend fun enableShare(onShareChanged: (Boolean) -> String): String =
    onShareChanged(true)
