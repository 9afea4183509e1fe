package com.calrolia.desktop.companion.bringup

import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.LibraryTypingCopy
import org.jellyfin.sdk.model.api.CollectionTypeOptions

/**
 * The bring-up version of [com.calrolia.tv.setup.LibraryTyping].
 *
 * The logic is the SHARED one -- this file is only a translation. Type, name and the
 * explanation all come from the single rule book; this side only converts between the
 * shared kinds and the SDK's types.
 */
object LibraryPlanner {

    /** A hint read from a folder's name, mirroring [LibraryTyping.NameHint]. */
    enum class NameHint(val shared: LibraryTyping.NameHint) {
        /**
         * Each entry wraps a distinct shared hint; of() returns the first match, so a duplicate
         * would hide later entries from it.
         */
        MOVIES(LibraryTyping.NameHint.MOVIES),
        TV(LibraryTyping.NameHint.TV),
        MUSIC(LibraryTyping.NameHint.MUSIC),
        MUSIC_VIDEOS(LibraryTyping.NameHint.MUSIC_VIDEOS),
        BOOKS(LibraryTyping.NameHint.BOOKS),
        AUDIOBOOKS(LibraryTyping.NameHint.AUDIOBOOKS),
        HOME(LibraryTyping.NameHint.HOME),
        NONE(LibraryTyping.NameHint.NONE)
        ;

        /** What this hint implies on its own, before any content is looked at. Mirrors [LibraryTyping.NameHint.impliedType]. */
        val impliedType: CollectionTypeOptions?
            get() = shared.impliedType?.let(LibraryPlanner::sdkKind)

        /**
         * of() throws NoSuchElementException for a shared hint with no entry here, so each shared
         * hint needs exactly one mirror above.
         */
        companion object {
            /** The reverse direction -- the planner returns shared hints and the UI needs these back. */
            fun of(shared: LibraryTyping.NameHint): NameHint = NameHint.entries.first { it.shared == shared }
        }
    }

    /** Turn a set's folders into the libraries the set should get, and the refusals. */
    fun plan(folders: List<MediaFolder>): LibraryPlan {
        // If two folders share a path, associateBy keeps the last one, so that folder wins every
        // path lookup below.
        val byPath = folders.associateBy { it.path }
        // Map a shared folder back to the caller's own; by path first, then by name.
        fun original(path: String, name: String) = byPath[path] ?: folders.first { it.name == name }

        val shared = LibraryTyping.plan(folders.map { it.asSetupFolder() })
        return LibraryPlan(
            libraries = shared.libraries.map {
                // original() throws NoSuchElementException when neither path nor name matches an
                // input folder, so the shared plan must keep each folder's path or name unchanged.
                PlannedLibrary(original(it.folder.path, it.folder.name), it.name, sdkKind(it.type), it.why)
            },
            refusals = shared.refusals.map { PlanRefusal(original(it.folder.path, it.folder.name), it.why) },
        )
    }

    /** Which library type suits what a folder holds. */
    fun typeFor(content: MediaClass, hint: NameHint, hasSeasonFolders: Boolean = false): CollectionTypeOptions =
        sdkKind(LibraryTyping.typeFor(content.shared, hint.shared, hasSeasonFolders))

    /** What the library should be called. */
    fun libraryNameFor(folderName: String, hint: NameHint, type: CollectionTypeOptions): String =
        LibraryTyping.libraryNameFor(folderName, hint.shared, sharedKind(type))

    /** The house name for one kind. */
    fun canonicalName(type: CollectionTypeOptions): String = LibraryTyping.canonicalName(sharedKind(type))

    // The rule book speaks the shared [LibraryTyping.LibraryKind]; callers speak the SDK's types.
    // One mapping in each direction, written out in full with every case named.

    fun sdkKind(kind: LibraryTyping.LibraryKind): CollectionTypeOptions = when (kind) {
        // This when has no else branch, so a kind added to the shared enum stops this from
        // compiling until it is mapped here.
        LibraryTyping.LibraryKind.MOVIES -> CollectionTypeOptions.MOVIES
        LibraryTyping.LibraryKind.TVSHOWS -> CollectionTypeOptions.TVSHOWS
        LibraryTyping.LibraryKind.MUSIC -> CollectionTypeOptions.MUSIC
        LibraryTyping.LibraryKind.MUSICVIDEOS -> CollectionTypeOptions.MUSICVIDEOS
        LibraryTyping.LibraryKind.HOMEVIDEOS -> CollectionTypeOptions.HOMEVIDEOS
        LibraryTyping.LibraryKind.BOOKS -> CollectionTypeOptions.BOOKS
        LibraryTyping.LibraryKind.BOXSETS -> CollectionTypeOptions.BOXSETS
        LibraryTyping.LibraryKind.MIXED -> CollectionTypeOptions.MIXED
    }

    /**
     * Likewise, a new SDK CollectionTypeOptions value must be mapped here before this compiles.
     */
    fun sharedKind(type: CollectionTypeOptions): LibraryTyping.LibraryKind = when (type) {
        CollectionTypeOptions.MOVIES -> LibraryTyping.LibraryKind.MOVIES
        CollectionTypeOptions.TVSHOWS -> LibraryTyping.LibraryKind.TVSHOWS
        CollectionTypeOptions.MUSIC -> LibraryTyping.LibraryKind.MUSIC
        CollectionTypeOptions.MUSICVIDEOS -> LibraryTyping.LibraryKind.MUSICVIDEOS
        CollectionTypeOptions.HOMEVIDEOS -> LibraryTyping.LibraryKind.HOMEVIDEOS
        CollectionTypeOptions.BOOKS -> LibraryTyping.LibraryKind.BOOKS
        CollectionTypeOptions.BOXSETS -> LibraryTyping.LibraryKind.BOXSETS
        CollectionTypeOptions.MIXED -> LibraryTyping.LibraryKind.MIXED
    }

    /** Why this library should exist, in the household's words -- one wording for every client. */
    fun whyFor(folder: MediaFolder, content: MediaClass, hint: NameHint, type: CollectionTypeOptions): String =
        LibraryTypingCopy.evidence(folder.asSetupFolder(), content.shared, hint.shared, sharedKind(type))

    /** Read a folder's name for a hint, using the shared parser. */
    fun nameHintFor(folderName: String): NameHint = NameHint.of(LibraryTyping.nameHintFor(folderName))

    /** What the name alone suggests, for the wizard to offer before anything is measured. */
    fun naiveTypeForNameOnly(folderName: String): CollectionTypeOptions =
        sdkKind(LibraryTyping.naiveTypeForNameOnly(folderName))
}
