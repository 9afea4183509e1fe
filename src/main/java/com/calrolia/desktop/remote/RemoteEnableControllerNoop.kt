package com.calrolia.desktop.remote

/**
 * Completes at once, without suspending or side effects.
 */
private suspend fun noop() { /* nothing to do */ }
