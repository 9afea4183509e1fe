package com.calrolia.tv.model

/** A chapter mark of a title. */
data class Chapter(val name: String, val startMs: Long)
