/*
 * Native callback libvlc invokes when a rendered picture is ready.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal fun interface VlcDisplayCb : Callback {
    fun callback(opaque: Pointer?, picture: Pointer?)
}
