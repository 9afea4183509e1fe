package com.calrolia.tv.comics

/** A book the comic reader can open: its item, and the .cbz download with the headers that request needs. */
data class ComicRef(val itemId: String, val fileUrl: String? = null, val headers: Map<String, String> = emptyMap()) {
    /** Leaves the headers out, as they carry the session token. */
    override fun toString(): String = "ComicRef(itemId=$itemId)"
}
