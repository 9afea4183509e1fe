package com.calrolia.desktop.vlc

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Memory
import com.sun.jna.Pointer
import org.jetbrains.skia.Image
import org.jetbrains.skia.Pixmap

/**
 * Holds the current video frame as a Skia [Image]. [onFrame] bumps the
 * observable [tick]; [pump] wraps the frame published in a [FrameRing].
 */
@Stable
class VlcSurfaceState {
    var tick: Long by mutableStateOf(0L)
        private set

    // The frame currently on display, held so its ring slot stays leased
    // until the next frame supersedes it.
    private var lease: FrameRing<Memory>.Lease? = null
    private var pixmap: Pixmap? = null
    var image: Image? = null
        private set

    private var heldSequence = NO_SEQUENCE
    var framesWrapped: Long = 0
        private set

    fun onFrame(sequence: Long) {
        // Writing the observable tick invalidates readers, so they call pump again.
        tick = sequence
    }

    /**
     * Wrap the frame published in [ring] into a Skia [Image]. The previously
     * held Image, Pixmap and ring lease are released before the new frame is
     * acquired. Does nothing when [info] is null.
     */
    internal fun pump(ring: FrameRing<Memory>, info: VlcFrameInfo?, tick: Long) {
        // With no frame format known, whatever frame is already held stays on display.
        if (info == null) return
        when (pumpAction(ring.publishedSequence, heldSequence)) {
            PumpAction.Keep -> return
            PumpAction.LetGo -> {
                releaseHeld()
                // Reset, so the next published frame counts as new and is taken.
                heldSequence = NO_SEQUENCE
                return
            }
            PumpAction.Take -> Unit
        }
        // The old lease is closed before acquiring, so its ring slot can be reused.
        releaseHeld()
        // When nothing can be acquired, no frame is held until a later pump succeeds.
        val acquired = ring.acquire() ?: return
        // The Pixmap points straight at the leased buffer, so it is valid only while the lease is
        // open.
        val nextPixmap = Pixmap.make(info.info, Pointer.nativeValue(acquired.buffer), info.rowBytes)
        lease = acquired
        pixmap = nextPixmap
        image = Image.makeFromPixmap(nextPixmap)
        heldSequence = acquired.sequence
        framesWrapped += 1
    }

    fun release() {
        releaseHeld()
        heldSequence = NO_SEQUENCE
    }

    private fun releaseHeld() {
        // Closed in this order: the image wraps the pixmap, and the pixmap wraps the lease's
        // memory.
        image?.close()
        image = null
        pixmap?.close()
        pixmap = null
        lease?.close()
        lease = null
    }

    private companion object {
        const val NO_SEQUENCE = -1L
    }
}
