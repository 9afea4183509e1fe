package com.calrolia.tv.data

/** Which metadata sources the library's titles came from, for the attribution the sources ask for. */
data class MetadataAttribution(val usesTmdb: Boolean)
