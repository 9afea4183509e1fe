package com.calrolia.desktop

/** Fire-and-forget exit-to-tray flag save (swallows a store failure). */
internal suspend fun saveCloseToTrayLaunch() { runCatching { deps.prefs.saveCloseToTray(true) } }
