/*
 * Holds playback settings and turns them into two lists of VLC argument strings: instance-wide
 * command-line flags from instanceArgs and per-media options from mediaOptions. forRuntime copies
 * a base set and swaps in a hardware-decode mode resolved from configuration and the runtime
 * report.
 */
package com.calrolia.desktop.vlc

data class VlcOptions(
    val hardwareDecode: VlcHardwareDecode.Mode = VlcHardwareDecode.Mode.NONE,
    val ringCapacity: Int = 3,
    val subpicturesEnabled: Boolean = false,
    val autoDetectSubtitleFiles: Boolean = false,
    val networkMetadata: Boolean = false,
    val fileCachingMs: Int = 1500,
    val networkCachingMs: Int = 1500,
    val verbosity: Int = 0,
    val userAgent: String? = null,
    val extraInstanceArgs: List<String> = emptyList(),
) {
    /**
     * Fixed flags come first, then "--no-…" flags only for features left off, then caching and
     * verbosity; with defaults this yields "--file-caching=1500".
     */
    fun instanceArgs(): List<String> = buildList {
        add("--intf=dummy")
        add("--no-lua")
        add("--no-osd")
        add("--no-video-title-show")
        add("--no-snapshot-preview")
        add("--vout=vmem")
        if (!subpicturesEnabled) add("--no-spu")
        if (!autoDetectSubtitleFiles) add("--no-sub-autodetect-file")
        if (!networkMetadata) add("--no-metadata-network-access")
        add("--file-caching=$fileCachingMs")
        add("--network-caching=$networkCachingMs")
        add("--verbose=$verbosity")
        // Caller extras go last, after every built-in flag.
        addAll(extraInstanceArgs)
    }

    fun mediaOptions(): List<String> = buildList {
        // A mode whose mediaOption is null adds nothing.
        hardwareDecode.mediaOption()?.let(::add)
        // A null or blank agent such as "  " is skipped.
        userAgent?.takeIf { it.isNotBlank() }?.let { add(":http-user-agent=$it") }
    }

    companion object {
        /**
         * Returns [base] with its hardware-decode mode resolved from the
         * [configured] value and whether the runtime [report] has hardware
         * readback available.
         */
        fun forRuntime(
            report: VlcRuntime.Report,
            base: VlcOptions = VlcOptions(),
            configured: String? = VlcHardwareDecode.configuredValue(),
        ): VlcOptions = base.copy(
            hardwareDecode = VlcHardwareDecode.resolve(configured, report.hardwareReadbackAvailable),
        )
    }
}
