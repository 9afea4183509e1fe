/*
 * Hands the URL to the given HubDetector and returns its answer unchanged.
 */
package com.calrolia.desktop

import com.calrolia.desktop.remote.HubDetector

internal suspend fun isHubUrl(url: String, hubDetector: HubDetector): Boolean =
    hubDetector.isHub(url)
