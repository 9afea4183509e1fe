package com.calrolia.desktop.vlc

/**
 * Which decoder libVLC uses for video. Frames are rendered into memory (`--vout=vmem`), so a hardware decoder is
 * only worth asking for when the runtime can copy its frames back ([VlcRuntime.Report.hardwareReadbackAvailable]).
 */
object VlcHardwareDecode {

    enum class Mode(private val avcodecHw: String?) {
        /** Software decoding only. */
        NONE("none"),

        /** libVLC picks a hardware decoder and falls back to software by itself. */
        AUTO("any"),

        /** No option at all: libVLC's own default stands. */
        DEFAULT(null);

        /** The per-media option for this mode, or null when none is added. */
        fun mediaOption(): String? = avcodecHw?.let { ":avcodec-hw=$it" }
    }

    /** The configured value: system property `calrolia.vlc.hwdec`, else the `CALROLIA_VLC_HWDEC` environment variable. */
    fun configuredValue(): String? =
        System.getProperty("calrolia.vlc.hwdec")?.takeIf { it.isNotBlank() }
            ?: System.getenv("CALROLIA_VLC_HWDEC")?.takeIf { it.isNotBlank() }

    /**
     * "none"/"off"/"false" is software, "default" leaves libVLC's default; anything else (or nothing) asks for a
     * hardware decoder when [readbackAvailable], else software.
     */
    fun resolve(configured: String?, readbackAvailable: Boolean): Mode = when (configured?.trim()?.lowercase()) {
        "none", "off", "false", "0" -> Mode.NONE
        "default" -> Mode.DEFAULT
        else -> if (readbackAvailable) Mode.AUTO else Mode.NONE
    }
}
