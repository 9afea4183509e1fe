package com.calrolia.desktop.companion.bringup

import com.calrolia.tv.setup.MediaContentClass

/**
 * What a folder holds, named plainly. Mirrors the shared [MediaContentClass].
 */
enum class MediaClass(val shared: MediaContentClass) {
    VIDEO(MediaContentClass.VIDEO),
    AUDIO(MediaContentClass.AUDIO),
    BOOKS(MediaContentClass.BOOKS),
    PHOTOS(MediaContentClass.PHOTOS),
    NONE(MediaContentClass.NONE)
    ;

    companion object {
        /**
         * Throws NoSuchElementException if a shared class has no entry above; keep the two enums
         * in step.
         */
        fun of(shared: MediaContentClass): MediaClass = entries.first { it.shared == shared }
    }
}
