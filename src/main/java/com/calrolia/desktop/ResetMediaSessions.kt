/*
 * Resets the wizard source's session provider, returning any thrown exception as a failed Result.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

private suspend fun resetMediaSessions(wizardSource: MediaSourceBundle): Result<Unit> =
    runCatching { wizardSource.sessionProvider.reset() }
