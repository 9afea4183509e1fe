/*
 * Private suspend helper that passes straight through to installTailscale() on the given
 * controller and does nothing else.
 */
package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

private suspend fun installTailscaleAction(controller: RemoteEnableController) {
    controller.installTailscale()
}
