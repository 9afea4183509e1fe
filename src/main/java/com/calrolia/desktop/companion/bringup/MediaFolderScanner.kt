package com.calrolia.desktop.companion.bringup

import java.io.File
import java.util.Locale

/**
 * Walk the grandparent media folder and describe what is in each of its subfolders.
 *
 * It reports *evidence* (file counts by media class, presence of a season-numbered
 * subfolder, a sample cap) and leaves the classification to the caller. It never reads
 * file contents, only names and extensions, and never descends deep.
 */
object MediaFolderScanner {
    /** How many levels, the folder itself included, are walked looking for media files. */
    const val DEPTH_CAP = 3

    /** Cap on files counted per folder, so a huge folder can't dominate the scan. */
    const val FILE_SAMPLE_CAP = 400

    /**
     * Directories that carry no media of their own: NAS and OS bookkeeping (Synology
     * `@eaDir`, recycle bins, System Volume Information, lost+found), thumbnail and temp
     * folders, and Syncthing's bookkeeping.
     */
    val SKIP_DIRECTORIES: Set<String> = setOf(
        "@eadir",
        "#recycle",
        "\$recycle.bin",
        "system volume information",
        "lost+found",
        ".@__thumb",
        "@tmp",
        ".ds_store",
        ".stfolder",
        ".stversions",
    )

    /**
     * Artwork folders kept beside media: extra backdrops, extra thumbnails and the
     * `.actors` cast-thumbnail cache. They are not walked.
     */
    val ARTWORK_DIRECTORIES: Set<String> = setOf("extrafanart", "extrathumbs", ".actors")

    const val VIDEO_POPULATION_FLOOR = 3
    const val VIDEO_POPULATION_SHARE = 4


    private val VIDEO_EXT = setOf(
        "mkv", "mp4", "m4v", "avi", "mov", "wmv", "ts", "m2ts", "mts", "mpg", "mpeg",
        "webm", "iso", "vob", "flv", "divx", "ogv", "3gp", "asf", "rmvb", "m2v",
    )

    private val AUDIO_EXT = setOf(
        "flac", "mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "wav", "wma", "alac",
        "aiff", "aif", "ape", "dsf", "dff", "wv", "mpc", "mka",
    )

    /** Text and sequential-art book containers. */
    private val BOOK_EXT = setOf("epub", "pdf", "mobi", "azw", "azw3", "cbz", "cbr", "cb7", "cbt", "fb2")

    /** Image formats, WebP, HEIF and raw camera formats included. */
    private val PHOTO_EXT = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "tiff", "tif", "bmp", "raw", "dng",
    )

    /** A subfolder that numbers itself like a season — `Season 1`, `s01`, `Specials`. */
    private val SEASON_DIR = Regex("""^(season\s*\d+|s\d{1,3}|specials|series\s*\d+)$""", RegexOption.IGNORE_CASE)

    /**
     * The artwork roles media servers recognise beside media. A loose image whose name
     * ends in one of these is counted as artwork, not as a photograph.
     */
    val ARTWORK_ROLES: Set<String> = setOf(
        "poster", "folder", "cover", "default", "keyart", "fanart", "backdrop", "background",
        "art", "clearart", "characterart", "banner", "thumb", "thumbnail", "landscape",
        "logo", "clearlogo", "disc", "discart", "cdart", "box", "boxrear", "front", "back",
        "menu",
    )

    /** Season artwork: `season01`, `season-all`, `season-specials` and their kin. */
    private val SEASON_IMAGE = Regex("""^season-*(\d+|all|specials)$""")

    /**
     * The index on art that repeats (`fanart1`, `fanart2` beside `fanart`). Stripped
     * before the role is looked up.
     */
    private val TRAILING_INDEX = Regex("""\d+$""")

    /**
     * Whether a loose image is media artwork rather than a photograph.
     *
     * Artwork is named for its role, optionally after the title and with an index —
     * `season01-poster.jpg`, `backdrop.png`, `logo.png`, `fanart1.jpg`. Underscores and
     * spaces count as dashes; the last dash-separated part, minus a trailing index, is
     * looked up in [ARTWORK_ROLES]. Season images match [SEASON_IMAGE] as a whole.
     */
    fun isArtworkFile(fileName: String): Boolean {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext !in PHOTO_EXT) return false
        // The stem drops the extension and its dot, then normalises separators. For example,
        // "Show_Name - fanart2.JPG" becomes "show-name---fanart2", so the head is "fanart2" and
        // then "fanart", which is a role.
        val stem = fileName
            .dropLast(ext.length + 1)
            .lowercase()
            .replace('_', '-')
            .replace(' ', '-')
            .trim('-')
        // A name that is only an extension, such as ".jpg", leaves an empty stem and is not
        // artwork.
        if (stem.isEmpty()) return false
        // Season images lose their number here ("season01" becomes "season"), so they are caught
        // by the whole-stem check below.
        val head = stem.substringAfterLast('-').replace(TRAILING_INDEX, "")
        // SEASON_IMAGE is case-sensitive, which holds only because the stem is already lowercased.
        return head in ARTWORK_ROLES || stem.matches(SEASON_IMAGE)
    }

    /**
     * Describe the subfolders of [root]. Files directly in [root] are ignored.
     * [serverPathOf] gives the path each folder is reported under.
     *
     * Hidden and skipped directories are left out, and the result is ordered by
     * name, case-insensitively.
     */
    fun scan(root: File, serverPathOf: (File) -> String = { it.absolutePath }): List<MediaFolder> {
        // listFiles() gives null when root is not a readable directory, so an unreadable root
        // yields an empty list.
        val children = root.listFiles()?.toList().orEmpty()
        return children
            .filter { it.isDirectory && it.name.lowercase() !in SKIP_DIRECTORIES && !it.name.startsWith(".") }
            .sortedBy { it.name.lowercase() }
            .map { describe(it, serverPathOf(it)) }
    }

    /**
     * Evidence for one folder. The stated path defaults to this machine's own;
     * [scan] passes the one from its `serverPathOf`.
     */
    fun describe(folder: File, serverPath: String = folder.absolutePath): MediaFolder {
        var video = 0
        var audio = 0
        var book = 0
        var photos = 0
        var artwork = 0
        var other = 0
        var seasons = false

        // Breadth-first walk, level by level, until the depth or the file sample cap is reached.
        var frontier = listOf(folder)
        var scanned = 0
        var truncated = false
        var depth = 0
        // Depth 0 is the folder itself, so a cap of 3 walks the folder, its children and its
        // grandchildren.
        while (depth < DEPTH_CAP && frontier.isNotEmpty() && !truncated) {
            val next = mutableListOf<File>()
            for (dir in frontier) {
                // An unreadable directory is passed over rather than failing the scan.
                val children = dir.listFiles() ?: continue

                // Images that are not recognisably artwork by name, resolved once the
                // whole folder has been seen.
                val looseImages = mutableListOf<String>()
                // Names of the media files in this folder: an image sharing one is that
                // media's artwork.
                val episodeStems = mutableSetOf<String>()

                for (entry in children) {
                    if (entry.isDirectory) {
                        val name = entry.name.lowercase()
                        if (name !in SKIP_DIRECTORIES && name !in ARTWORK_DIRECTORIES) {
                            // Season folders are noticed one level below the last walked level
                            // too, because the check runs before the depth cap stops the walk.
                            if (SEASON_DIR.matches(entry.name.trim())) seasons = true
                            next += entry
                        }
                        continue
                    }

                    // Directories never count toward the cap. A folder of exactly 400 files is not
                    // truncated; only meeting a 401st file sets the flag.
                    if (scanned >= FILE_SAMPLE_CAP) {
                        truncated = true
                        // This leaves only the file loop. The loose images gathered so far are
                        // still resolved below, and the walk stops at the check after them.
                        break
                    }
                    scanned++

                    val stem = entry.nameWithoutExtension.lowercase()
                    // A file with no extension has an empty extension here and counts as other.
                    when (entry.extension.lowercase()) {
                        in VIDEO_EXT -> {
                            video++
                            episodeStems += stem
                        }
                        in AUDIO_EXT -> {
                            audio++
                            episodeStems += stem
                        }
                        in BOOK_EXT -> {
                            book++
                            episodeStems += stem
                        }
                        in PHOTO_EXT -> if (isArtworkFile(entry.name)) {
                            artwork++
                        } else {
                            looseImages += stem
                        }
                        else -> other++
                    }
                }

                // A loose image named like a media file beside it is that media's artwork;
                // the rest count as photographs.
                for (stem in looseImages) {
                    // Matching is per directory, so an image pairs only with media in its own
                    // folder. It runs after the whole listing, so listing order does not matter.
                    // nameWithoutExtension drops only the last extension, so "movie.2020.jpg"
                    // pairs with "movie.2020.mkv".
                    if (stem in episodeStems) {
                        artwork++
                    } else {
                        photos++
                    }
                }

                if (truncated) break
            }
            frontier = next
            depth++
        }

        return MediaFolder(
            name = folder.name,
            path = serverPath,
            videoFiles = video,
            audioFiles = audio,
            bookFiles = book,
            photoFiles = photos,
            artworkFiles = artwork,
            otherFiles = other,
            hasSeasonFolders = seasons,
            sampled = scanned,
            truncated = truncated,
        )
    }
}
