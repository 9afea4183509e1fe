package com.calrolia.desktop

/** Runs the update install for the update modal's Install button. */
internal suspend fun runInstallUpdate(installUpdate: suspend () -> Unit) = installUpdate()
