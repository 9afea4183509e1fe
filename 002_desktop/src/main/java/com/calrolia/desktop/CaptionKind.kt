package com.calrolia.desktop

// Window caption button kinds.
private enum class CaptionKind { Minimize, Maximize, Restore, Close }
