package com.calrolia.desktop.companion.bringup

/** A candidate folder left out of the plan, with the reason. */
data class PlanRefusal(val folder: MediaFolder, val why: String)
