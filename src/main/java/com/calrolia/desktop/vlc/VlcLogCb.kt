package com.calrolia.desktop.vlc

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * libVLC log callback: `void libvlc_log_cb(void *data, int level, const libvlc_log_t *ctx,
 * const char *fmt, va_list args)`, with the `va_list` passed as a pointer.
 */
interface VlcLogCb : Callback {
    /**
     * fmt and args are only valid until this call returns.
     */
    fun callback(data: Pointer?, level: Int, ctx: Pointer?, fmt: Pointer?, args: Pointer?)
}
