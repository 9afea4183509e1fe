/*
 * Native callback libvlc invokes to release what format setup allocated.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal fun interface VlcCleanupCb : Callback {
    fun callback(opaque: Pointer?)
}
