package com.calrolia.tv.setup

import java.util.Locale

/** The shared rule book that turns scanned folders into libraries: their type, name and reason. */
object LibraryTyping {

    /** A hint read from a folder's name. */
    enum class NameHint(val impliedType: LibraryKind?) {
        MOVIES(LibraryKind.MOVIES),
        TV(LibraryKind.TVSHOWS),
        MUSIC(LibraryKind.MUSIC),
        MUSIC_VIDEOS(LibraryKind.MUSICVIDEOS),
        BOOKS(LibraryKind.BOOKS),
        AUDIOBOOKS(LibraryKind.BOOKS),
        HOME(LibraryKind.HOMEVIDEOS),
        NONE(null),
    }

    /** The library types a server offers. */
    enum class LibraryKind { MOVIES, TVSHOWS, MUSIC, MUSICVIDEOS, HOMEVIDEOS, BOOKS, BOXSETS, MIXED }

    data class PlannedLibrary(val folder: SetupFolder, val name: String, val type: LibraryKind, val why: String)

    data class Refusal(val folder: SetupFolder, val why: String)

    data class Plan(val libraries: List<PlannedLibrary>, val refusals: List<Refusal>)

    /** One library per folder that holds media or is named for it; the rest are refused with a reason. */
    fun plan(folders: List<SetupFolder>): Plan {
        val libraries = mutableListOf<PlannedLibrary>()
        val refusals = mutableListOf<Refusal>()
        for (folder in folders) {
            val hint = nameHintFor(folder.name)
            val content = folder.dominantClass
            if (content == MediaContentClass.NONE && hint == NameHint.NONE) {
                refusals += Refusal(folder, "“${folder.name}” holds no videos, music, books or photos Calrolia can see, so it gets no library.")
                continue
            }
            val type = typeFor(content, hint, folder.hasSeasonFolders)
            val base = libraryNameFor(folder.name, hint, type)
            val name = if (libraries.any { it.name.equals(base, ignoreCase = true) }) "$base (${folder.name})" else base
            libraries += PlannedLibrary(folder, name, type, LibraryTypingCopy.evidence(folder, content, hint, type))
        }
        return Plan(libraries, refusals)
    }

    /** What content says first; the name decides between the types that content allows. */
    fun typeFor(content: MediaContentClass, hint: NameHint, hasSeasonFolders: Boolean): LibraryKind = when (content) {
        MediaContentClass.VIDEO -> when {
            hint == NameHint.MUSIC || hint == NameHint.MUSIC_VIDEOS -> LibraryKind.MUSICVIDEOS
            hint == NameHint.HOME -> LibraryKind.HOMEVIDEOS
            hint == NameHint.TV || hasSeasonFolders -> LibraryKind.TVSHOWS
            else -> LibraryKind.MOVIES
        }
        MediaContentClass.AUDIO -> if (hint == NameHint.AUDIOBOOKS || hint == NameHint.BOOKS) LibraryKind.BOOKS else LibraryKind.MUSIC
        MediaContentClass.BOOKS -> LibraryKind.BOOKS
        MediaContentClass.PHOTOS -> LibraryKind.HOMEVIDEOS
        MediaContentClass.NONE -> hint.impliedType ?: LibraryKind.MIXED
    }

    /** The house name when the folder's name agrees with its type, else the folder's own name. */
    fun libraryNameFor(folderName: String, hint: NameHint, kind: LibraryKind): String = when {
        hint == NameHint.AUDIOBOOKS && kind == LibraryKind.BOOKS -> "Audiobooks"
        hint != NameHint.NONE && hint.impliedType == kind -> canonicalName(kind)
        folderName.isBlank() -> canonicalName(kind)
        else -> folderName.trim()
    }

    /** The house name for one kind. */
    fun canonicalName(kind: LibraryKind): String = when (kind) {
        LibraryKind.MOVIES -> "Movies"
        LibraryKind.TVSHOWS -> "TV Shows"
        LibraryKind.MUSIC -> "Music"
        LibraryKind.MUSICVIDEOS -> "Music Videos"
        LibraryKind.HOMEVIDEOS -> "Home Videos & Photos"
        LibraryKind.BOOKS -> "Books"
        LibraryKind.BOXSETS -> "Collections"
        LibraryKind.MIXED -> "Movies & Shows"
    }

    /** The hint in a folder's name; the more specific words are tried first. */
    fun nameHintFor(folderName: String): NameHint {
        val name = folderName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
        fun has(vararg words: String) = words.any { Regex("\\b$it\\b").containsMatchIn(name) }
        return when {
            has("music videos?", "concerts?", "clips") -> NameHint.MUSIC_VIDEOS
            has("audio ?books?", "audiobooks?", "spoken word", "podcasts?") -> NameHint.AUDIOBOOKS
            has("home videos?", "family", "camera", "photos?", "pictures") -> NameHint.HOME
            has("movies?", "films?", "cinema") -> NameHint.MOVIES
            has("tv", "shows?", "series", "television", "anime") -> NameHint.TV
            has("music", "songs", "albums?", "mp3s?") -> NameHint.MUSIC
            has("books?", "ebooks?", "comics?", "manga") -> NameHint.BOOKS
            else -> NameHint.NONE
        }
    }

    /** What the name alone suggests, before anything is measured. */
    fun naiveTypeForNameOnly(folderName: String): LibraryKind = nameHintFor(folderName).impliedType ?: LibraryKind.MIXED
}
