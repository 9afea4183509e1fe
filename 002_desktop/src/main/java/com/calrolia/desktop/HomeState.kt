/*
 * Holds one load outcome: still loading, finished with a list of libraries, or failed with a
 * message.
 */
package com.calrolia.desktop

import com.calrolia.tv.model.Library

/**
 * Sealed, so a when expression over it must cover all three cases unless it has an else branch.
 */
private sealed interface HomeState {
    data object Loading : HomeState
    data class Ready(val libraries: List<Library>) : HomeState
    data class Error(val message: String) : HomeState
}
