package com.calrolia.tv.model

/** A library's sort; only [NameDesc] sorts descending. */
enum class BrowseSort { NameAsc, NameDesc }
