/*
 * Calls installTailscale() on the controller once and suspends until it returns; any exception it
 * throws reaches the caller.
 */
package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

private suspend fun installTailscaleRetry(controller: RemoteEnableController) {
    controller.installTailscale()
}
