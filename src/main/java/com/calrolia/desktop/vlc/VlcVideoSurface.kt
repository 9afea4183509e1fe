package com.calrolia.desktop.vlc

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Memory
import org.jetbrains.skia.Rect

/** Sentinel sequence: no frame published, or none held. */
private const val NO_PUMP_SEQUENCE = -1L

/**
 * A single frame's upload decision, from the ring's newest sequence against the
 * one last taken: [Keep] (no frame at all, or no new frame since the last Take),
 * [LetGo] (the ring has no frame but one is held — release it), or [Take]
 * (a new frame to upload and hold).
 */
internal enum class PumpAction { Keep, LetGo, Take }

/**
 * Order matters: the both-empty case must be tested before the empty-ring case, or an idle surface
 * would be told to release a frame it never held.
 */
internal fun pumpAction(newest: Long, held: Long): PumpAction = when {
    newest == NO_PUMP_SEQUENCE && held == NO_PUMP_SEQUENCE -> PumpAction.Keep
    newest == NO_PUMP_SEQUENCE -> PumpAction.LetGo
    // The same sequence as the one held means that frame was already uploaded, so no upload
    // repeats.
    newest == held -> PumpAction.Keep
    else -> PumpAction.Take
}

/**
 * The video `Canvas`, drawing frames from a [FrameRing] described by [VlcFrameInfo].
 *
 * Per draw it reads the current [VlcFrameInfo] from [frameInfo], pumps the ring
 * into [state], and draws the held image scaled and centred by
 * [VideoLetterbox.fit] against the frame's display size. Without an image,
 * frame info or a fit, nothing is drawn. [state] is released when it leaves
 * the composition.
 */
@Composable
fun VlcVideoSurface(
    ring: FrameRing<Memory>,
    frameInfo: () -> VlcFrameInfo?,
    state: VlcSurfaceState,
    modifier: Modifier = Modifier,
    background: Color = Color.Black,
) {
    // Keyed on state, so swapping in a new state also releases the old one.
    DisposableEffect(state) {
        onDispose { state.release() }
    }
    Box(modifier.background(background)) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading the tick subscribes the draw to the frame clock.
            val tick = state.tick
            val info = frameInfo()
            // Pumps before the early returns, so the ring is consumed on every draw even when
            // frame info is absent.
            state.pump(ring, info, tick)
            val image = state.image ?: return@Canvas
            val ui = info ?: return@Canvas
            val dest = VideoLetterbox.fit(
                ui.displayWidth,
                ui.displayHeight,
                size.width,
                size.height,
            ) ?: return@Canvas
            drawContext.canvas.nativeCanvas.drawImageRect(
                image,
                Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                Rect.makeXYWH(dest.x, dest.y, dest.width, dest.height),
            )
        }
    }
}
