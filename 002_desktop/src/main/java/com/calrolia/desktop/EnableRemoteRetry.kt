/*
 * Suspends until the given controller's enable() returns; it has no checks, state or error
 * handling of its own.
 */
package com.calrolia.desktop

import com.calrolia.desktop.remote.RemoteEnableController

private suspend fun enableRemoteRetry(controller: RemoteEnableController) {
    controller.enable()
}
