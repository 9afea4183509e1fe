package com.calrolia.tv.source

/** Where the user can recover from a connection error, so the message can point there. */
enum class ErrorRecovery { ReconnectRow }
