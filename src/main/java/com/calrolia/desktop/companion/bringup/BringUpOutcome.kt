package com.calrolia.desktop.companion.bringup

/** How one bring-up run ended. */
enum class BringUpOutcome {
    Completed,

    NothingToDo,

    Refused,

    Failed,
}
