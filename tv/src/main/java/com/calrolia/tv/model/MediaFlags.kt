package com.calrolia.tv.model

/** Badges of a title's best version: picture size, HDR, surround sound and subtitles. */
data class MediaFlags(val resolution: String?, val hdr: Boolean, val surround: Boolean, val subtitles: Boolean)
