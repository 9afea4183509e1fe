package com.calrolia.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-level holder for an exposure notice: a non-null [detail] is a message to show.
 */
object ExposureNotice {
    /**
     * Only report writes here. StateFlow skips equal values, so reporting the same message twice
     * emits once.
     */
    private val _detail = MutableStateFlow<String?>(null)
    val detail: StateFlow<String?> = _detail.asStateFlow()

    /** Non-null = show the notice; null = dismissed / never set. */
    fun report(detail: String?) { _detail.value = detail }
}
