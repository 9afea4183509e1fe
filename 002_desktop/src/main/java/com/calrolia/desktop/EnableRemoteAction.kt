/*
 * Private suspend helper that only delegates to the controller's enable(), adding no logic of its
 * own.
 */
package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

private suspend fun enableRemoteAction(controller: RemoteEnableController) {
    controller.enable()
}
