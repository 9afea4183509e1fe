package com.calrolia.tv.player

import java.util.concurrent.ConcurrentHashMap

/** The audio track chosen per title (its engine ordinal), remembered for the life of the process. */
object AudioChoiceMemo {
    private val choices = ConcurrentHashMap<String, Int>()

    fun recall(itemId: String): Int? = choices[itemId]

    fun remember(itemId: String, ordinal: Int) {
        choices[itemId] = ordinal
    }
}
