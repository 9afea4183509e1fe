package com.calrolia.desktop.purchased

/** Turns the share off. */
internal suspend fun disableShare(onShareChanged: (Boolean) -> String): String =
    onShareChanged(false)
