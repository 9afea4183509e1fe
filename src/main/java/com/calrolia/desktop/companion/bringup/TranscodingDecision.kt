package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.model.api.HardwareAccelerationType

/**
 * What Calrolia will do for hardware transcoding, in plain terms.
 * Produced from [HostVideoFacts] by [TranscodingPlanner.decide].
 */
data class TranscodingDecision(
	/** The accelerator Calrolia turns on. */
	val hardware: HardwareAccelerationType,
	/** Whether the encoding settings should be written at all. */
	val apply: Boolean,
	/** The render node Jellyfin should run on, e.g. /dev/dri/renderD128. */
	val qsvDevice: String?,
	/** Codecs the GPU should decode in hardware. */
	val decodeCodecs: List<String>,
	/** The sentence shown to the user explaining what was found and decided. */
	val why: String,
) {
	/** One line for the receipt. */
	fun render(): String {
		// joinToString on an empty list gives "", so a software decision renders decode=none.
		val codecs = decodeCodecs.joinToString(",").ifEmpty { "none" }
		// A null device renders as auto, so a software decision reads device=auto decode=none.
		return "transcoding=${hardware.serialName} apply=$apply " +
			"device=${qsvDevice ?: "auto"} decode=$codecs"
	}
}
