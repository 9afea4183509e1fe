/*
 * Nav is sealed, so a when over it can be exhaustive; only Detail and Player carry an id.
 */
package com.calrolia.desktop

/** Navigation destinations of the desktop app. */
internal sealed interface Nav {
    data object Home : Nav
    data object Browse : Nav
    data object Settings : Nav

    data object Licenses : Nav
    data class Detail(val id: String) : Nav
    /**
     * Leaving out startPositionMs gives 0.
     */
    data class Player(val id: String, val startPositionMs: Long = 0) : Nav
}
