/*
 * JNA callback that native code calls with opaque, picture and planes pointers.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

interface VlcUnlockCb : Callback {
    fun callback(opaque: Pointer?, picture: Pointer?, planes: Pointer?)
}
