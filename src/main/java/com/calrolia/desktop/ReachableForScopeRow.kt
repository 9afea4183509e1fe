/*
 * Returns the library set from AppPrefs.reachableLibraries() as it stands.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs

internal suspend fun reachableForScopeRow(prefs: AppPrefs): Set<String> =
    prefs.reachableLibraries()
