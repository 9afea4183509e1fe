/*
 * Builds the sentence that LibraryTyping.plan attaches to each planned library. It counts only the
 * files of the folder's dominant class, then adds the name hint, a season-folder note for TV and a
 * sampling note when the scan was cut short.
 */
package com.calrolia.tv.setup

/** The wording that explains a library plan, the same for every client. */
object LibraryTypingCopy {
    /** Why [folder] should become a [kind] library. */
    fun evidence(folder: SetupFolder, content: MediaContentClass, hint: LibraryTyping.NameHint, kind: LibraryTyping.LibraryKind): String {
        val holds = when (content) {
            MediaContentClass.VIDEO -> count(folder.videoFiles, "video file")
            MediaContentClass.AUDIO -> count(folder.audioFiles, "audio file")
            MediaContentClass.BOOKS -> count(folder.bookFiles, "book")
            MediaContentClass.PHOTOS -> count(folder.photoFiles, "photo")
            MediaContentClass.NONE -> "nothing to play yet"
        }
        // The hint's enum name is lowercased with underscores turned into spaces, so MUSIC_VIDEOS
        // reads "music videos".
        val named = if (hint == LibraryTyping.NameHint.NONE) "" else " and its name says ${hint.name.lowercase().replace('_', ' ')}"
        val seasons = if (kind == LibraryTyping.LibraryKind.TVSHOWS && folder.hasSeasonFolders) " Its season folders mark it as TV." else ""
        val sampled = if (folder.truncated) " (Counted from the first ${folder.sampled} files.)" else ""
        return "“${folder.name}” holds $holds$named, so it becomes a ${LibraryTyping.canonicalName(kind)} library.$seasons$sampled"
    }

    /**
     * For example, count(1, "book") gives "1 book" and count(3, "photo") gives "3 photos".
     */
    private fun count(n: Int, noun: String) = if (n == 1) "1 $noun" else "$n ${noun}s"
}
