@file:JvmName("DesktopPathsKt")

package com.calrolia.desktop

import java.awt.Desktop
import java.io.File

/**
 * Open [root] in the platform file manager, creating it first so it exists before any download
 * has run. Failure is swallowed.
 */
internal fun openDownloadFolder(root: File) {
    runCatching {
        root.mkdirs()
        // On a headless JVM getDesktop throws, and runCatching absorbs it. Where OPEN is
        // unsupported, nothing happens.
        Desktop.getDesktop().takeIf { it.isSupported(Desktop.Action.OPEN) }?.open(root)
    }
}
