package com.calrolia.tv.comics.reader

import androidx.compose.ui.input.key.Key

/** The shared key → page mapping. Spacebar is left to each host. */
object ReaderKeys {
    enum class PageCommand { NONE, NEXT, PREVIOUS }

    /** Right, Down and Page Down turn forward; Left, Up and Page Up turn back; any other key is [PageCommand.NONE]. */
    fun pageCommand(key: Key): PageCommand = when (key) {
        Key.DirectionRight, Key.DirectionDown, Key.PageDown -> PageCommand.NEXT
        Key.DirectionLeft, Key.DirectionUp, Key.PageUp -> PageCommand.PREVIOUS
        else -> PageCommand.NONE
    }
}
