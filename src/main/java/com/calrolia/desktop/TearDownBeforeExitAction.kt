/*
 * Holds a reference to tearDownBeforeExit so it can be passed as a value.
 */
package com.calrolia.desktop

private val tearDownBeforeExitAction: () -> Unit = ::tearDownBeforeExit
