package com.calrolia.desktop.remote

/**
 * What pressing the Ready card's button does.
 */
enum class ReadyPress {
    /**
     * A press either enables at once or first asks to confirm moving back.
     */
    EnableNow,
    ConfirmMoveBack,
}
