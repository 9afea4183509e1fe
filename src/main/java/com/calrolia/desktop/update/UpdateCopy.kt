package com.calrolia.desktop.update

/**
 * Every user-facing sentence the native-installer flow can produce, in one place.
 *
 * Every failure sentence names what did NOT happen to the user's machine - "Nothing was
 * installed. ..." - and the success copy says up front that Calrolia is about to close itself.
 */
internal object UpdateCopy {

    /** The button label while the download runs: which version, and that it is in progress. */
    fun downloading(version: String): String = "Downloading $version..."

    /** Shown the moment the download has verified, before the installer is launched. */
    const val STARTING = "Verified. Starting the installer..."

    /**
     * Shown once the installer is on its way. It tells the person that Calrolia is about to close,
     * why, and what to do next.
     */
    const val HANDED =
        "The installer is running. Calrolia will close so it can finish - open Calrolia again " +
            "when the installer is done."

    /**
     * Couldn't launch. Nothing was handed over, so the previous binary is untouched - say so,
     * and give the manual route.
     */
    fun couldNotStart(detail: String?): String =
        if (detail.isNullOrBlank()) {
            "Could not start the installer. Download it again from updates.example/download."
        } else {
            "Could not start the installer - $detail. Nothing was changed, so try again, or " +
                "download it from updates.example/download."
        }

    /** The download did not match its published checksum. */
    const val HASH_MISMATCH =
        "The download did not match its published checksum, so it was discarded. Nothing was " +
            "installed. Try again, or download from updates.example/download."

    /** The download's signature was refused. */
    const val SIGNATURE_REFUSED =
        "The download was not signed by Calrolia, so it was discarded. Nothing was installed. " +
            "Try again, or download from updates.example/download."

    /** The download stopped making progress. */
    const val STALLED =
        "The download stopped making progress, so it was stopped. Nothing was installed. " +
            "Try again, or download from updates.example/download."

    /** Any other failure, carrying the cause. */
    fun failed(message: String): String =
        "The update could not be downloaded ($message)."
}
