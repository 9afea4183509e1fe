package com.calrolia.tv.designsystem

import java.awt.AWTEvent
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/** When the pointer last moved in this app, from every mouse motion the window system reports. */
object PointerActivity {
    @Volatile
    private var lastMoveMs = System.currentTimeMillis()

    init {
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                { lastMoveMs = System.currentTimeMillis() },
                AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK,
            )
        }
    }

    /** Whether the pointer moved within the last [ms] milliseconds. */
    fun movedWithin(ms: Int): Boolean = System.currentTimeMillis() - lastMoveMs < ms
}
