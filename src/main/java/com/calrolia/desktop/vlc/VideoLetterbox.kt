package com.calrolia.desktop.vlc

import kotlin.math.min

/**
 * Where the decoded frame lands inside the canvas. The frame is scaled
 * **uniformly** to the largest size that fits the canvas and stays
 * **centered** — the rest of the canvas is left bare.
 */
internal object VideoLetterbox {

    /** Destination rect in canvas coordinates, top-left at ([x], [y]). */
    data class Fit(val x: Float, val y: Float, val width: Float, val height: Float) {
        val right: Float get() = x + width
        val bottom: Float get() = y + height
    }

    /**
     * Largest uniformly-scaled, centered rect for a [imageWidth]×[imageHeight]
     * frame in a [boxWidth]×[boxHeight] canvas. The frame may be scaled up
     * or down. Returns null when either size is non-positive.
     */
    fun fit(imageWidth: Int, imageHeight: Int, boxWidth: Float, boxHeight: Float): Fit? {
        // These guards rule out division by zero and negative scales.
        if (imageWidth <= 0 || imageHeight <= 0) return null
        if (boxWidth <= 0f || boxHeight <= 0f) return null

        // The smaller ratio picks the limiting axis. A 1920×1080 frame in a 1000×1000 canvas gets
        // scale 0.5208, giving 1000×562.5 at y = 218.75.
        val scale = min(boxWidth / imageWidth, boxHeight / imageHeight)
        val w = imageWidth * scale
        val h = imageHeight * scale
        return Fit((boxWidth - w) / 2f, (boxHeight - h) / 2f, w, h)
    }
}
