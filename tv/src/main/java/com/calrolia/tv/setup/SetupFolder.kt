package com.calrolia.tv.setup

/** What a folder mostly holds. */
enum class MediaContentClass { VIDEO, AUDIO, BOOKS, PHOTOS, NONE }

/** Inventory of one scanned folder: per-class file counts from the first [sampled] files. Artwork is not media. */
data class SetupFolder(
    val name: String,
    val path: String,
    val videoFiles: Int,
    val audioFiles: Int,
    val bookFiles: Int,
    val photoFiles: Int,
    val artworkFiles: Int,
    val otherFiles: Int,
    val hasSeasonFolders: Boolean,
    val sampled: Int,
    val truncated: Boolean,
) {
    /** Videos, or season folders that will hold them. */
    val hasVideoPopulation: Boolean get() = videoFiles > 0 || hasSeasonFolders

    /** The class with the most files; a tie goes to video, then audio, books, photos. */
    val dominantClass: MediaContentClass get() = dominant(photoFiles)

    /** The same, counting artwork as photos. */
    val naiveDominantClassCountingArtworkAsPhotos: MediaContentClass get() = dominant(photoFiles + artworkFiles)

    private fun dominant(photos: Int): MediaContentClass {
        val counts = listOf(
            MediaContentClass.VIDEO to videoFiles,
            MediaContentClass.AUDIO to audioFiles,
            MediaContentClass.BOOKS to bookFiles,
            MediaContentClass.PHOTOS to photos,
        )
        val best = counts.maxBy { it.second }
        return if (best.second > 0) best.first else if (hasSeasonFolders) MediaContentClass.VIDEO else MediaContentClass.NONE
    }
}
