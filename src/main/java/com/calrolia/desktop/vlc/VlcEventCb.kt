package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * Single event callback covering every attached event; the event type is
 * read from [event].
 */
internal fun interface VlcEventCb : Callback {
    /**
     * event points to the native libvlc_event_t, whose leading int is the event type.
     */
    fun callback(event: Pointer, userData: Pointer?)
}
