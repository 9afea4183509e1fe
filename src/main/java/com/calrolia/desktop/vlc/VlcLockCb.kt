package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** `void *libvlc_video_lock_cb(void *opaque, void **planes)`. */
interface VlcLockCb : Callback {
    /** Writes the plane address into [planes] (`void**`) and returns the picture id. */
    fun callback(opaque: Pointer?, planes: Pointer): Pointer?
}
