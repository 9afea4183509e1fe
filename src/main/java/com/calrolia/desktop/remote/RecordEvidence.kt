package com.calrolia.desktop.remote

/**
 * Three-way result of checking whether this device's announcement record is still visible.
 */
enum class RecordEvidence {
    /** The record was seen. */
    Present,
    /** The record was checked and is not there. */
    Gone,
    /** No conclusion could be drawn. */
    NoVerdict,
}
