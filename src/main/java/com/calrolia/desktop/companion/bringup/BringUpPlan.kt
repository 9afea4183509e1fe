package com.calrolia.desktop.companion.bringup

/**
 * Everything decided for bringing up a server, in one inspectable value that [render] turns into
 * text.
 */
public data class BringUpPlan(
    val baseUrl: String,
    val serverId: String?,
    val serverName: String?,
    /** Whether the server's setup wizard has already been completed. */
    val wizardCompleted: Boolean,
    /** True if the bootstrap step still has to run. */
    val bootstrap: Boolean,
    val create: List<PlannedLibrary>,
    val existing: List<ExistingLibrary>,
    val alreadyCovered: List<CoveredFolder>,
    val mismatches: List<TypeMismatch>,
    val refusals: List<PlanRefusal>,
    val transcoding: TranscodingDecision,
    /** Non-null when the plan cannot be applied at all; holds the reason. */
    val blocked: String?,
    /** Fingerprint of the world the plan was made against. */
    val worldFingerprint: String
) {
    /** True when applying this plan writes anything at all. */
    public val writes: Boolean get() = bootstrap || create.isNotEmpty() || transcoding.apply

    /** Stable content hash of the decisions. */
    public val fingerprint: String by lazy {
        // Only bootstrap, create and transcoding are hashed beside the world, so existing,
        // covered, mismatched or refused folders, blocked and wizardCompleted never change the
        // fingerprint.
        buildString {
            // The world the plan was made against is part of it: a changed world must change it.
            append(worldFingerprint).append('\n')
            append("bootstrap=").append(bootstrap).append('\n')
            // One line per library in list order, so the same libraries in another order give a
            // different fingerprint.
            create.forEach { append("create=").append(it.path).append('|').append(it.name).append('|').append(it.type.serialName).append('\n') }
            append("transcoding=").append(transcoding.hardware.serialName).append('|')
                .append(transcoding.apply).append('|').append(transcoding.qsvDevice).append('|')
                .append(transcoding.decodeCodecs.joinToString(","))
        }.let(::sha256)
    }

    /**
     * The plan as text, most important first.
     */
    public fun render(): List<String> = buildList {
        // The header line always comes first, even when blocked; a null serverId shows as
        // "unknown" and serverName is never rendered.
        add("server=$baseUrl id=${serverId ?: "unknown"} wizardCompleted=$wizardCompleted bootstrap=$bootstrap")
        // The block reason follows the header so it is read before any planned action.
        blocked?.let { add("BLOCKED: $it") }
        create.forEach { add("create ${it.render()} - ${it.why}") }
        alreadyCovered.forEach { add("keep   ${it.folder.name} -> \"${it.existingName}\" (already a library)") }
        mismatches.forEach { add("differs ${it.render()}") }
        refusals.forEach { add("skip   ${it.folder.name} - ${it.why}") }
        add(transcoding.render())
    }
}
