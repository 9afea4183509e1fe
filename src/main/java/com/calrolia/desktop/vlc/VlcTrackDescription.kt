/*
 * JNA mirror of a native linked-list node holding an id, a name pointer and a next pointer.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

open class VlcTrackDescription : Structure {
    @JvmField var i_id: Int = 0
    @JvmField var psz_name: Pointer? = null
    @JvmField var p_next: Pointer? = null

    constructor() : super()
    /**
     * Reads the native fields at p immediately.
     */
    constructor(p: Pointer) : super(p) { read() }

    /**
     * This order must match the native layout.
     */
    public override fun getFieldOrder(): List<String> =
        listOf("i_id", "psz_name", "p_next")
}
