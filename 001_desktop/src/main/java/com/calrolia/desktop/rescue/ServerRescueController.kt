package com.calrolia.desktop.rescue

/**
 * Blank or missing messages fall back to the class name, empty if anonymous.
 */
private fun Throwable.messageOrName(): String =
    message?.takeIf(String::isNotBlank) ?: this::class.simpleName.orEmpty()
