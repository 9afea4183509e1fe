package com.calrolia.tv.library

/** One step of a browse drill-down: the folder's id, its name and its kind (item or collection type). */
data class FolderEntry(val id: String, val name: String, val kind: String?)
