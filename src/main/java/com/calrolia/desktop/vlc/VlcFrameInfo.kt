package com.calrolia.desktop.vlc

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Skia [ImageInfo] derived from a negotiated [VlcFrameFormat], built once per frame format.
 *
 * The frame buffer is exposed to Skia as opaque BGRA_8888 of the coded [width]/[height].
 *
 * [displayWidth]/[displayHeight] are the *presentation* size: the region of the coded frame to actually
 * draw. When they differ from [width]/[height] the frame needs aspect correction; otherwise it is drawn 1:1.
 */
data class VlcFrameInfo(
    val width: Int,
    val height: Int,
    val rowBytes: Int,
    val displayWidth: Int = width,
    val displayHeight: Int = height,
) {
    val info: ImageInfo = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)

    /** True when the presentation size differs from the coded frame size. */
    val needsAspectCorrection: Boolean get() = displayWidth != width || displayHeight != height

    companion object {
        /**
         * A display dimension that is zero, negative or larger than the coded one falls back to
         * the coded size, so the drawn region never exceeds the frame. For example, a 1920x1088
         * coded frame with a 1920x1080 display size needs aspect correction.
         */
        fun of(negotiated: VlcFrameFormat.Negotiated, display: VlcFrameFormat.Size? = null) =
            VlcFrameInfo(
                negotiated.width,
                negotiated.height,
                negotiated.pitch,
                displayWidth = display?.width?.takeIf { it in 1..negotiated.width } ?: negotiated.width,
                displayHeight = display?.height?.takeIf { it in 1..negotiated.height } ?: negotiated.height,
            )
    }
}
