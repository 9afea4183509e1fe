package com.calrolia.desktop.remote

/**
 * What a watch-away outcome should render: the plain-language sentence plus whether it should
 * render in neutral, calm styling ([calm] = true) or in alarm styling ([calm] = false).
 */
internal data class AutoEnableNotice(val text: String, val calm: Boolean)
