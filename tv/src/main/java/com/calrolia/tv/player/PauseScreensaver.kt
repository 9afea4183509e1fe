package com.calrolia.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp
import com.calrolia.tv.home.calroliaFontFamily
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Dims a player left paused to a screensaver after [idleMs] without activity. Pointer and key activity wake it;
 * the event that wakes it is consumed, so it never also pauses, seeks or clicks.
 */
class PauseScreensaverController(internal val idleMs: Long = 120_000L) {
    internal var showing by mutableStateOf(false)
        private set

    @Volatile
    private var lastActivityMs = System.currentTimeMillis()

    /** Set when a key-down woke the screensaver, so its key-up is consumed too. */
    private var swallowKeyUp = false

    /** Sees every key event first; true when the screensaver claims it. */
    fun interceptKeyEvent(type: KeyEventType): Boolean {
        if (showing) {
            onActivity()
            if (type == KeyEventType.KeyDown) swallowKeyUp = true
            return true
        }
        if (type == KeyEventType.KeyUp && swallowKeyUp) {
            swallowKeyUp = false
            return true
        }
        onActivity()
        return false
    }

    /** Any activity: restarts the idle wait and hides the screensaver. */
    fun onActivity() {
        lastActivityMs = System.currentTimeMillis()
        if (showing) showing = false
    }

    internal fun idleMsNow(): Long = System.currentTimeMillis() - lastActivityMs

    internal fun show() {
        showing = true
    }

    internal fun hide() {
        showing = false
    }
}

/** The screensaver itself; it only comes up while [active] (paused, not loading). */
@Composable
fun PauseScreensaverOverlay(active: Boolean, controller: PauseScreensaverController) {
    LaunchedEffect(active, controller) {
        if (!active) {
            controller.hide()
            return@LaunchedEffect
        }
        // Pausing counts as activity: the full idle wait runs from here.
        controller.onActivity()
        while (true) {
            delay(1_000)
            if (!controller.showing && controller.idleMsNow() >= controller.idleMs) controller.show()
        }
    }
    if (!active || !controller.showing) return
    // The word drifts so nothing stays lit in one place.
    var spot by remember { mutableStateOf(0.3f to 0.4f) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(8_000)
            spot = Random.nextFloat() * 0.7f to Random.nextFloat() * 0.8f
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))) {
        Text(
            "Paused",
            modifier = Modifier.offset(x = maxWidth * spot.first, y = maxHeight * spot.second),
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 32.sp,
            fontFamily = calroliaFontFamily(),
        )
    }
}

/** Reports pointer activity to [controller]; while the screensaver shows, the waking event goes no further. */
fun Modifier.pauseScreensaverPointerActivity(controller: PauseScreensaverController): Modifier =
    pointerInput(controller) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val wasShowing = controller.showing
                controller.onActivity()
                if (wasShowing) event.changes.forEach { it.consume() }
            }
        }
    }
