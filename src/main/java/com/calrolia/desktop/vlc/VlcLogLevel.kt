package com.calrolia.desktop.vlc

/** libVLC log severities: `libvlc_log_level_e` (0 DEBUG, 2 NOTICE, 3 WARNING, 4 ERROR). */
object VlcLogLevel {
    const val Debug = 0
    /**
     * Values follow the C enum, which skips 1, so do not renumber.
     */
    const val Notice = 2
    const val Warning = 3
    const val Error = 4
}
