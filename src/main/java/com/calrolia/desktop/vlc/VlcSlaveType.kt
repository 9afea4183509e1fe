/*
 * Integer codes naming two kinds of slave: subtitle and audio.
 */
package com.calrolia.desktop.vlc

object VlcSlaveType {
    const val Subtitle = 0
    const val Audio = 1
}
