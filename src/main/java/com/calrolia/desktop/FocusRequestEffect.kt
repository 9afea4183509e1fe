package com.calrolia.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun FocusRequestEffect(keyFocus: FocusRequester) {
    // 한 프레임을 기다린 뒤 포커스 요청
    withFrameNanos { }
    // requestFocus can throw if the requester is not attached yet.
    runCatching { keyFocus.requestFocus() }
}
