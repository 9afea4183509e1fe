/*
 * Returns whatever AppPrefs.downloadSettings() yields, suspending until that call completes.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.offline.DownloadSettings

suspend fun loadDownloadSettings(prefs: AppPrefs): DownloadSettings = prefs.downloadSettings()
