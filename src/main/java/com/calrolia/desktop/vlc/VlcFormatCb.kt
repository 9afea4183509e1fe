/*
 * Native callback in which libvlc offers a chroma and frame size, and the handler writes back its
 * chosen format, pitches and line counts.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

internal fun interface VlcFormatCb : Callback {
    fun callback(
        opaque: PointerByReference,
        chroma: Pointer,
        width: IntByReference,
        height: IntByReference,
        pitches: Pointer,
        lines: Pointer,
    ): Int
}
