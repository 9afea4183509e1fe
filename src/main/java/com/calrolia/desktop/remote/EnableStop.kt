/*
 * Pairs the step where enabling remote access stopped with optional detail text.
 */
package com.calrolia.desktop.remote

data class EnableStop(val step: EnableStep, val detail: String? = null)
