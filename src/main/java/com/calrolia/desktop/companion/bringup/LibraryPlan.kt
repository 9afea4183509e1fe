package com.calrolia.desktop.companion.bringup

/** The plan for a whole set: the libraries it should get, and a refusal for each folder that gets none. */
data class LibraryPlan(val libraries: List<PlannedLibrary>, val refusals: List<PlanRefusal>)
