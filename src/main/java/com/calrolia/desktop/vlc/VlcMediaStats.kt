/*
 * Holds the libVLC media statistics as a JNA structure whose Java fields are read from or written
 * to native memory in the order [FIELD_ORDER] gives.
 */
package com.calrolia.desktop.vlc

import com.sun.jna.Structure

/**
 * JNA mapping of `libvlc_media_stats_t`. Field order is given by [FIELD_ORDER].
 */
open class VlcMediaStats : Structure() {
    /**
     * Each Int and Float maps to a 4-byte C int or float, so fifteen fields add up to SIZE_BYTES
     * (15 × 4 = 60).
     */
    @JvmField var i_read_bytes: Int = 0
    @JvmField var f_input_bitrate: Float = 0f
    @JvmField var i_demux_read_bytes: Int = 0
    @JvmField var f_demux_bitrate: Float = 0f
    @JvmField var i_demux_corrupted: Int = 0
    @JvmField var i_demux_discontinuity: Int = 0
    @JvmField var i_decoded_video: Int = 0
    @JvmField var i_decoded_audio: Int = 0
    @JvmField var i_displayed_pictures: Int = 0
    @JvmField var i_lost_pictures: Int = 0
    @JvmField var i_played_abuffers: Int = 0
    @JvmField var i_lost_abuffers: Int = 0
    @JvmField var i_sent_packets: Int = 0
    @JvmField var i_sent_bytes: Int = 0
    @JvmField var f_send_bitrate: Float = 0f

    public override fun getFieldOrder(): List<String> = FIELD_ORDER

    companion object {
        val FIELD_ORDER: List<String> = listOf(
            "i_read_bytes", "f_input_bitrate", "i_demux_read_bytes", "f_demux_bitrate",
            "i_demux_corrupted", "i_demux_discontinuity", "i_decoded_video", "i_decoded_audio",
            "i_displayed_pictures", "i_lost_pictures", "i_played_abuffers", "i_lost_abuffers",
            "i_sent_packets", "i_sent_bytes", "f_send_bitrate",
        )

        /** Total `sizeof(libvlc_media_stats_t)`: fifteen 4-byte fields. */
        const val SIZE_BYTES = 60
    }
}
