package com.calrolia.desktop

/**
 * Exposes tearDownBeforeExit as a plain function value for callbacks.
 */
internal val TearDownBeforeExit: () -> Unit = ::tearDownBeforeExit
