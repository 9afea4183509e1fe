package com.calrolia.desktop.purchased

/** Turns the share on when publishing. */
internal suspend fun publishShareEnabled(onShareChanged: (Boolean) -> String): String =
    onShareChanged(true)
