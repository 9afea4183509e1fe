package com.calrolia.tv.model

/** One library (or menu row) on the home menu; [kind] is the server's collection type, e.g. "movies". */
data class Library(val id: String, val name: String, val kind: String)
