package com.calrolia.desktop.companion.bringup

import com.calrolia.tv.setup.SetupFolder

/**
 * Inventory of one top-level folder of a scanned tree, with per-class file counts.
 */
data class MediaFolder(
    /** The folder's own name. */
    val name: String,
    /** The folder's path. */
    val path: String,
    val videoFiles: Int = 0,
    val audioFiles: Int = 0,
    val bookFiles: Int = 0,
    val photoFiles: Int = 0,
    /** Artwork files; not counted in [mediaFiles]. */
    val artworkFiles: Int = 0,
    val otherFiles: Int = 0,
    /** Whether the folder has season subfolders (a video-population signal). */
    val hasSeasonFolders: Boolean = false,
    val sampled: Int = 0,
    val truncated: Boolean = false,
) {
    /** Video, audio, book and photo files; artwork and other files are excluded. */
    val mediaFiles: Int get() = videoFiles + audioFiles + bookFiles + photoFiles

    /** Video-population signal as resolved by [SetupFolder]. */
    val hasVideoPopulation: Boolean get() = asSetupFolder().hasVideoPopulation

    /** Dominant media class as resolved by [SetupFolder]. */
    val dominantClass: MediaClass get() = MediaClass.of(asSetupFolder().dominantClass)

    /** Dominant class from the resolver that counts artwork as photos. */
    val naiveDominantClassCountingArtworkAsPhotos: MediaClass
        get() = MediaClass.of(asSetupFolder().naiveDominantClassCountingArtworkAsPhotos)

    /**
     * Passes every field through unchanged, so [hasVideoPopulation], [dominantClass] and
     * [naiveDominantClassCountingArtworkAsPhotos] are decided by [SetupFolder] alone. Each of
     * those getters builds a new instance on every read, and none is cached. A field added to this
     * class reaches those results only once it is passed through here as well.
     */
    fun asSetupFolder(): SetupFolder =
        SetupFolder(
            name = name,
            path = path,
            videoFiles = videoFiles,
            audioFiles = audioFiles,
            bookFiles = bookFiles,
            photoFiles = photoFiles,
            artworkFiles = artworkFiles,
            otherFiles = otherFiles,
            hasSeasonFolders = hasSeasonFolders,
            sampled = sampled,
            truncated = truncated,
        )
}
