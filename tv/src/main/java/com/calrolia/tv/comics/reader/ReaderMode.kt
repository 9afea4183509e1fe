package com.calrolia.tv.comics.reader

/** How the reader shows a book: all pages as a grid, or one page at a time. */
enum class ReaderMode { GRID, PAGE }
