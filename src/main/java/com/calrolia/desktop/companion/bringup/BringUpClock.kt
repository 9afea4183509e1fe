package com.calrolia.desktop.companion.bringup

/** The wall-clock time provider used for bring-up timing. */
internal val bringUpClock: () -> Long = System::currentTimeMillis
