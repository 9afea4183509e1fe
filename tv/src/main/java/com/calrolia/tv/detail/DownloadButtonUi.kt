package com.calrolia.tv.detail

/** The detail page's download button: its label, whether it can be pressed, and progress while downloading. */
data class DownloadButtonUi(val label: String, val enabled: Boolean = true, val progress: Float? = null)
