package com.calrolia.desktop.companion.bringup

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.jellyfin.sdk.model.api.HardwareAccelerationType

/**
 * Shapes the transcoding decision into the EncodingOptions write Calrolia
 * makes, and probes the host for what [TranscodingPlanner.decide] consumes.
 */
object TranscodingPlanner {

	/** The codecs decoded in hardware when QuickSync is present. */
	val QSV_DECODE_CODECS = listOf("h264", "hevc", "mpeg2video", "vc1", "vp9", "av1")

	/**
	 * @return a partial JSON patch over the current EncodingOptions.
	 */
	fun encodingWrites(decision: TranscodingDecision): Map<String, JsonElement> = buildMap {
		put("HardwareAccelerationType", JsonPrimitive(decision.hardware.serialName))
		put("EnableHardwareEncoding", JsonPrimitive(true))
		put("AllowHevcEncoding", JsonPrimitive(true))
		// An empty codec list writes an empty array, which turns hardware decoding off for every
		// codec.
		put("HardwareDecodingCodecs", JsonArray(decision.decodeCodecs.map(::JsonPrimitive)))
		// 10-bit HEVC and VP9 decode.
		put("EnableDecodingColorDepth10Hevc", JsonPrimitive(true))
		put("EnableDecodingColorDepth10Vp9", JsonPrimitive(true))
		// Intel low-power encoders stay off.
		put("EnableIntelLowPowerH264HwEncoder", JsonPrimitive(false))
		put("EnableIntelLowPowerHevcHwEncoder", JsonPrimitive(false))
		put("EnableTonemapping", JsonPrimitive(true))
		// Left out when there is no device, so the patch keeps the server's current QsvDevice
		// instead of clearing it.
		decision.qsvDevice?.let { put("QsvDevice", JsonPrimitive(it)) }
	}

	/**
	 * The first render node in sorted order as a /dev/dri path, or null when
	 * the host has none.
	 */
	fun preferredRenderNode(facts: HostVideoFacts): String? =
		facts.renderNodes.sorted().firstOrNull()?.let { "/dev/dri/$it" }

	/**
	 * The whole decision, as plain data over [HostVideoFacts]: software when
	 * there is no /dev/dri or no render node in it, QuickSync otherwise.
	 */
	fun decide(facts: HostVideoFacts): TranscodingDecision {
		// Checked before the render nodes so that a missing /dev/dri and an empty one get
		// different advice.
		if (!facts.devDriPresent) return TranscodingDecision(
			hardware = HardwareAccelerationType.NONE,
			apply = false,
			qsvDevice = null,
			decodeCodecs = emptyList(),
			why = "This host has no graphics device Calrolia can use (no /dev/dri), " +
				"so Jellyfin will transcode in software. That works, but it is " +
				"slower and heavier on the CPU. On a NAS, this usually means " +
				"the container was started without the graphics device passed " +
				"through: the Calrolia service in your compose file needs the " +
				"line devices: [\"/dev/dri:/dev/dri\"]. Add it and start the " +
				"container again, or set your server up again from the Calrolia " +
				"app and it will write the file out with that line in it.",
		)
		// Nodes are sorted as strings, so renderD128 wins over renderD129. An empty list yields
		// null, which gives the software decision.
		val renderDevice = preferredRenderNode(facts) ?: return TranscodingDecision(
			hardware = HardwareAccelerationType.NONE,
			apply = false,
			qsvDevice = null,
			decodeCodecs = emptyList(),
			why = "This host has /dev/dri but no render device inside it, " +
				"so Calrolia left transcoding on software rather than turning " +
				"on hardware that would fail at play time. Pass the whole " +
				"/dev/dri directory through to the container (not just " +
				"the card device) and run setup again.",
		)
		return TranscodingDecision(
			hardware = HardwareAccelerationType.QSV,
			apply = true,
			qsvDevice = renderDevice,
			decodeCodecs = QSV_DECODE_CODECS,
			why = "This host has Intel QuickSync ($renderDevice), so Calrolia " +
				"turned on hardware transcoding. Your server can now convert " +
				"video on the graphics chip instead of the CPU, which is what " +
				"keeps watching away from home smooth.",
		)
	}

	/**
	 * Scans [driRoot] for what the container can see. Only renderD* entries
	 * count as render devices; any failure reads as absent or empty.
	 */
	fun probeHostVideo(driRoot: File = File("/dev/dri")): HostVideoFacts {
		// isDirectory can throw SecurityException, and runCatching reads that as no /dev/dri.
		val present = runCatching { driRoot.isDirectory }.getOrDefault(false)
		val nodes = if (!present) emptyList() else runCatching {
			// list() returns null on an I/O error, and orEmpty turns that into no nodes. Only
			// renderD* names pass, so card0 never counts.
			driRoot.list()
				?.filter { it.startsWith("renderD") }
				?.sorted()
				.orEmpty()
		}.getOrDefault(emptyList())
		return HostVideoFacts(devDriPresent = present, renderNodes = nodes)
	}
}
