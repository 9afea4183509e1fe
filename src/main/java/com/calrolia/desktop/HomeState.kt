/*
 * Home screen states: loading, libraries ready to show, or an error message.
 */
package com.calrolia.desktop

import com.calrolia.tv.model.Library

internal sealed interface HomeState {
    data object Loading : HomeState

    data class Ready(val libraries: List<Library>) : HomeState

    data class Error(val message: String) : HomeState
}
