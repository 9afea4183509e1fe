/*
 * JNA mapping of the libvlc C functions the wrapper uses, covering the instance, logging, media,
 * player control, audio and subtitle tracks, direct video rendering and events. Native handles
 * travel as opaque Pointer values. The C functions that can return NULL map to nullable Pointer
 * results. Direct rendering pairs the format callbacks with the lock/unlock/display callbacks on
 * the same player. Events are registered through the manager that
 * libvlc_media_player_event_manager returns.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * JNA binds each method to the native symbol of the same name, so the snake_case names must stay
 * exactly as written.
 */
@Suppress("FunctionName", "UNUSED")
internal interface LibVlc : Library {

    fun libvlc_new(argc: Int, argv: Array<String>?): Pointer?
    fun libvlc_release(inst: Pointer)
    fun libvlc_retain(inst: Pointer)

    /**
     * The message belongs to the calling thread, and libvlc_clearerr resets it.
     */
    fun libvlc_errmsg(): String?
    fun libvlc_clearerr()

    fun libvlc_get_version(): String
    fun libvlc_get_changeset(): String

    fun libvlc_log_set(inst: Pointer, cb: VlcLogCb?, data: Pointer?)
    fun libvlc_log_unset(inst: Pointer)

    fun libvlc_media_new_path(inst: Pointer, path: String): Pointer?
    fun libvlc_media_new_location(inst: Pointer, mrl: String): Pointer?
    fun libvlc_media_release(media: Pointer)
    fun libvlc_media_retain(media: Pointer)

    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_get_stats(media: Pointer, stats: VlcMediaStats): Int

    fun libvlc_media_player_get_media(mp: Pointer): Pointer?
    fun libvlc_media_player_new_from_media(media: Pointer): Pointer?
    fun libvlc_media_player_release(mp: Pointer)

    /**
     * Returns 0 once playback starts and -1 on error.
     */
    fun libvlc_media_player_play(mp: Pointer): Int
    /**
     * A C int where non-zero pauses and zero resumes.
     */
    fun libvlc_media_player_set_pause(mp: Pointer, doPause: Int)
    fun libvlc_media_player_stop(mp: Pointer)
    fun libvlc_media_player_is_playing(mp: Pointer): Int
    fun libvlc_media_player_get_state(mp: Pointer): Int

    /**
     * Times and lengths are milliseconds held in a C int64, which maps to Long.
     */
    fun libvlc_media_player_get_time(mp: Pointer): Long
    fun libvlc_media_player_set_time(mp: Pointer, timeMs: Long)
    fun libvlc_media_player_get_length(mp: Pointer): Long
    fun libvlc_media_player_get_position(mp: Pointer): Float
    fun libvlc_media_player_set_position(mp: Pointer, pos: Float)

    fun libvlc_media_player_set_rate(mp: Pointer, rate: Float): Int
    fun libvlc_media_player_get_rate(mp: Pointer): Float

    fun libvlc_media_player_will_play(mp: Pointer): Int

    fun libvlc_media_player_add_slave(
        mp: Pointer,
        type: Int,
        uri: String,
        select: Int,
    ): Int

    fun libvlc_audio_set_mute(mp: Pointer, status: Int)
    fun libvlc_audio_get_mute(mp: Pointer): Int
    fun libvlc_audio_set_volume(mp: Pointer, volume: Int): Int
    fun libvlc_audio_get_volume(mp: Pointer): Int
    /**
     * The returned description list must be freed with libvlc_track_description_list_release.
     */
    fun libvlc_audio_get_track_description(mp: Pointer): Pointer?
    fun libvlc_audio_get_track(mp: Pointer): Int
    fun libvlc_audio_set_track(mp: Pointer, track: Int): Int

    fun libvlc_video_get_spu_description(mp: Pointer): Pointer?
    fun libvlc_video_get_spu(mp: Pointer): Int
    fun libvlc_video_set_spu(mp: Pointer, spu: Int): Int
    fun libvlc_track_description_list_release(head: Pointer)

    // Video — direct-render pull API (lock/unlock + set_format).
    fun libvlc_video_set_callbacks(
        mp: Pointer,
        lock: VlcLockCb,
        unlock: VlcUnlockCb?,
        display: VlcDisplayCb?,
        opaque: Pointer?,
    )
    /**
     * Through setup, libvlc offers a chroma and frame size and reads back the format the handler
     * chooses.
     */
    fun libvlc_video_set_format_callbacks(
        mp: Pointer,
        setup: VlcFormatCb,
        cleanup: VlcCleanupCb?,
    )
    /**
     * num selects the video output; the sizes are written into px and py.
     */
    fun libvlc_video_get_size(
        mp: Pointer,
        num: Int,
        px: IntByReference,
        py: IntByReference,
    ): Int

    fun libvlc_media_player_event_manager(mp: Pointer): Pointer
    /**
     * The callback object must stay strongly reachable while attached, because JNA frees its
     * native stub once the Java object is collected.
     */
    fun libvlc_event_attach(
        em: Pointer,
        eventType: Int,
        cb: VlcEventCb,
        userData: Pointer?,
    ): Int
    /**
     * Pass the same cb and userData that were given to attach.
     */
    fun libvlc_event_detach(
        em: Pointer,
        eventType: Int,
        cb: VlcEventCb,
        userData: Pointer?,
    )
}
