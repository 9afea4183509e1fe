package com.calrolia.desktop.vlc

/**
 * The video pixel format the direct-render path negotiates with libvlc:
 * tightly packed 8-bit BGRA.
 *
 * Pure data + pure functions, free of any JNA type.
 */
object VlcFrameFormat {

    /** libvlc chroma string for BGRA8. */
    const val CHROMA: String = "BGRA"

    /** Bytes per pixel for [CHROMA] — the BGRA pitch multiplier (pitch = width × 4). */
    const val BYTES_PER_PIXEL: Int = 4

    /**
     * The visible source size in pixels.
     */
    data class Size(val width: Int, val height: Int) {
        /**
         * A zero or negative side means the size is not known.
         */
        val isUsable: Boolean get() = width > 0 && height > 0
    }

    /**
     * The concrete parameters handed to libvlc, derived from the offered
     * frame size and, optionally, the visible size. [heightCorrected] /
     * [widthCorrected] record that the visible size replaced the offered
     * one on that axis.
     */
    data class Negotiated(
        val chroma: String,
        val width: Int,
        val height: Int,
        val pitch: Int,
        val lines: Int,
        val heightCorrected: Boolean,
        val widthCorrected: Boolean,
    ) {
        /** Frame buffer size in bytes (pitch × lines). */
        val bufferBytes: Long get() = pitch.toLong() * lines
    }

    /**
     * Negotiate frame parameters from libvlc's offered
     * [offeredWidth]×[offeredHeight] and an optional [visible] size.
     * Each visible dimension is used when it lies within `1..offered` on
     * its axis; otherwise the offered dimension is kept. Returns null
     * when the offered size is not positive.
     */
    fun negotiate(offeredWidth: Int, offeredHeight: Int, visible: Size?): Negotiated? {
        // A non-positive offered size would give a zero or negative pitch and buffer.
        if (offeredWidth <= 0 || offeredHeight <= 0) return null
        // A visible side that is zero or larger than offered falls back to offered. Offered
        // 1920×1088 with visible 1920×1080 gives 1920×1080, pitch 7680 and heightCorrected true.
        val width = visible?.width?.takeIf { it in 1..offeredWidth } ?: offeredWidth
        val height = visible?.height?.takeIf { it in 1..offeredHeight } ?: offeredHeight
        // Rows are packed with no padding (pitch = width × 4). bufferBytes multiplies in Long, so
        // 7680 × 1080 = 8,294,400 bytes cannot overflow Int there.
        return Negotiated(
            chroma = CHROMA,
            width = width,
            height = height,
            pitch = width * BYTES_PER_PIXEL,
            lines = height,
            heightCorrected = height != offeredHeight,
            widthCorrected = width != offeredWidth,
        )
    }
}
