/*
 * Resets the wizard's session provider, handing back any thrown failure as a Result.
 */
package com.calrolia.desktop

import com.calrolia.tv.source.MediaSourceBundle

internal fun SessionReset(wizardSource: MediaSourceBundle): suspend () -> Result<Unit> =
    { runCatching { wizardSource.sessionProvider.reset() } }
