package com.calrolia.desktop.companion

import java.time.Duration

/** How often a held delegated credential re-checks the genesis plane for upgrades. */
val DELEGATED_UPGRADE_INTERVAL: Duration = Duration.ofHours(1)
