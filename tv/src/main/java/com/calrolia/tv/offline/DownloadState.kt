package com.calrolia.tv.offline

/** Where one download job stands. */
enum class DownloadState { RUNNING, QUEUED, PAUSED, FAILED, COMPLETE }
