package com.calrolia.desktop.companion.bringup

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.api.client.extensions.configurationApi
import org.jellyfin.sdk.api.client.extensions.libraryStructureApi
import org.jellyfin.sdk.api.client.extensions.startupApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.PublicSystemInfo
import org.jellyfin.sdk.model.api.StartupUserDto

/** Lowercase hex SHA-256 digest of the UTF-8 bytes of [s]. */
internal fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Stands up a Jellyfin media server from a [BringUpRequest] — fresh or existing,
 * by the same path.
 *
 *  1. **The bootstrap decision is anonymous and fail-closed** — [probePublicInfo]
 *     answers it from `/System/Info/Public`, which needs no account. A server that
 *     does not answer is never treated as fresh.
 *  2. All server administration goes through one named administrator that
 *     [admin] authenticates, driven over the access token.
 *  3. **Add-only.** Every library is created fresh; a name an existing library owns
 *     is renamed at plan time, before it can collide, so nothing the operator
 *     already has can be shadowed or deleted.
 *  4. Each plan carries a fingerprint of the server as it was read
 *     ([worldFingerprint]), so applying can notice that the server moved underfoot.
 */
class JellyfinBringUp(
    private val jellyfin: Jellyfin,
    /** Identifies this setup tool's sessions to the server. */
    private val deviceInfo: DeviceInfo = DeviceInfo(BRING_UP_DEVICE_ID, BRING_UP_DEVICE_NAME),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val log: (String) -> Unit = {},
    private val sleep: suspend (millis: Long) -> Unit = { delay(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /** The signed-in administrator, cached after the first successful sign-in. */
    internal var adminSession: AdminSession? = null

    /**
     * Wait for Jellyfin to *answer*, bounded, and **fail closed**.
     *
     * Polls `GET /System/Info/Public` until the server returns `PublicSystemInfo`,
     * [timeoutMs] elapses, or the caller cancels. Returns the info on the first
     * answer, or `null` if it never did. A non-answer here means the server is
     * **not ready**, never that it is fresh.
     *
     * @param timeoutMs total budget, measured with [now].
     * @param pollMs pause between polls.
     */
    suspend fun awaitServer(
        baseUrl: String,
        timeoutMs: Long = DEFAULT_READY_TIMEOUT_MS,
        pollMs: Long = DEFAULT_POLL_MS,
    ): PublicSystemInfo? = withContext(io) {
        val deadline = now() + timeoutMs
        var attempts = 0
        var found: PublicSystemInfo? = null
        var timedOut = false
        // The deadline is checked only after a failed probe, so at least one probe always runs,
        // even with a zero timeout.
        while (found == null && !timedOut) {
            attempts++
            found = probePublicInfo(baseUrl)
            if (found == null) {
                // No pause follows the last failed probe. With the defaults and probes that fail
                // at once, that is about 121 probes over 120 s.
                if (now() >= deadline) timedOut = true else sleep(pollMs)
            }
        }
        if (found != null) {
            log("calrolia-companion bringup=server-answering after=$attempts probe(s) id=${found.id}")
        } else {
            log("calrolia-companion bringup=server-silent after=$attempts probe(s) url=$baseUrl")
        }
        found
    }

    /** One anonymous probe of the public system info; `null` if the server did not answer. */
    internal suspend fun probePublicInfo(baseUrl: String): PublicSystemInfo? = try {
        val api = jellyfin.createApi(baseUrl, deviceInfo = deviceInfo)
        val info by api.systemApi.getPublicSystemInfo()
        info
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }

    /**
     * Read the server and work out what a bring-up would do, without changing
     * anything. A server whose setup wizard is already complete is left alone
     * unless the request explicitly allows working on a configured server.
     */
    suspend fun plan(request: BringUpRequest): BringUpPlan = withContext(io) {
        val info = probePublicInfo(request.baseUrl)
            ?: error("Calrolia could not reach a Jellyfin server at ${request.baseUrl}.")
        // A missing flag counts as not completed, so such a server is planned as a bootstrap.
        val wizardCompleted = info.startupWizardCompleted == true
        val transcoding = TranscodingPlanner.decide(request.hostVideo)
        val libraryPlan = LibraryPlanner.plan(request.folders)

        // The refusal plan's fingerprint is over no libraries, because this path never signs in to
        // read them.
        if (wizardCompleted && !request.allowConfiguredServer) {
            return@withContext BringUpPlan(
                request.baseUrl,
                info.id,
                info.serverName,
                true,
                false,
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                libraryPlan.refusals,
                transcoding.copy(apply = false),
                "\"" + (info.serverName ?: request.baseUrl) +
                    "\" is already set up, so Calrolia did not change anything on it. If you want Calrolia to add libraries to a server you already configured, choose that explicitly - it will still never change or remove a library you already have.",
                worldFingerprint(info, emptyList()),
            )
        }

        // Libraries can only be listed by a signed-in administrator, and a server still in its
        // wizard has none yet, so a fresh server plans against an empty set. On a configured
        // server this call signs in during planning.
        val existing = if (wizardCompleted) readExistingLibraries(request) else emptyList()
        val covered = mutableListOf<CoveredFolder>()
        val mismatched = mutableListOf<TypeMismatch>()
        val create = mutableListOf<PlannedLibrary>()
        for (planned in libraryPlan.libraries) {
            // The first existing library holding the folder decides it: same type means already
            // covered, another type is a mismatch, and neither is created.
            val owner = existing.firstOrNull { lib -> lib.paths.any { samePath(it, planned.path) } }
            when {
                owner == null -> create += planned
                owner.type == planned.type -> covered += CoveredFolder(planned.folder, owner.name)
                else -> mismatched += TypeMismatch(planned.folder, owner.name, owner.type, planned.type)
            }
        }

        // Give every new library a name no existing (or earlier planned) library uses.
        val existingNames = existing.map { it.name.lowercase() }.toMutableSet()
        // Suffixes start at 2 and skip taken names, compared ignoring case: with "Movies" and
        // "movies 2" existing, a new "Movies" becomes "Movies 3".
        val deconflicted = create.map { planned ->
            if (planned.name.lowercase() in existingNames) {
                var n = 2
                while ("${planned.name} $n".lowercase() in existingNames) n++
                val renamed = "${planned.name} $n"
                existingNames += renamed.lowercase()
                planned.copy(
                    name = renamed,
                    why = planned.why + "; a library called \"" + planned.name +
                        "\" already exists, so this one was named \"" + renamed +
                        "\" rather than letting the server invent a name",
                )
            } else {
                // Recording the name here means a later planned library with the same name gets a
                // suffix rather than colliding with this one.
                existingNames += planned.name.lowercase()
                planned
            }
        }

        BringUpPlan(
            request.baseUrl,
            info.id,
            info.serverName,
            wizardCompleted,
            !wizardCompleted,
            deconflicted,
            existing,
            covered,
            mismatched,
            libraryPlan.refusals,
            transcoding,
            null,
            worldFingerprint(info, existing),
        )
    }

    /**
     * Carry out a reviewed [plan]: refuse if the plan was blocked, the confirmation
     * does not match it, or the live server no longer matches the plan's
     * fingerprint; otherwise run the setup wizard when the plan bootstraps, add each
     * planned library, apply the transcoding decision if the plan asks for it, and
     * start a library scan when the request asks for one. Existing libraries are never changed or removed.
     */
    suspend fun apply(
        request: BringUpRequest,
        plan: BringUpPlan,
        confirmation: BringUpConfirmation,
    ): BringUpResult = withContext(io) {
        JellyfinBringUpApplyBlock(plan, confirmation, this@JellyfinBringUp, request).run()
    }

    /** Walk the server's initial-setup wizard, creating the request's administrator. */
    internal suspend fun runStartupWizard(request: BringUpRequest) {
        // No token is used here; the startup endpoints run before any account exists.
        val api = jellyfin.createApi(request.baseUrl, deviceInfo = deviceInfo)
        step("send the server's initial settings") { sendInitialConfiguration(api, request) }
        // Its result is not used; it runs before the administrator is created.
        step("prepare the server's first account") { api.startupApi.getFirstUser() }
        step("create the first administrator") {
            api.startupApi.updateStartupUser(
                StartupUserDto(name = request.adminUser, password = request.adminPassword)
            )
        }
        step("finish the setup wizard") { api.startupApi.completeWizard() }
    }

    internal data class AdminSession(
        val api: ApiClient,
        val token: String,
        val userId: String,
    )

    /** Run a bring-up step, turning an unexpected failure into one that names the step. */
    private suspend fun <T> step(what: String, body: suspend () -> T): T = try {
        body()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        throw IllegalStateException("could not $what: ${t.message ?: t::class.java.simpleName}", t)
    }

    /**
     * Sign in as the request's administrator. Once this succeeds, discovery and
     * every write use the authenticated client; the session is reused afterwards.
     */
    internal suspend fun admin(request: BringUpRequest): AdminSession =
        adminSession ?: run {
            // This client is unauthenticated and serves only the sign-in; writes use the
            // token-bearing client built below.
            val api = jellyfin.createApi(request.baseUrl, deviceInfo = deviceInfo)

            val auth by api.userApi.authenticateUserByName(
                AuthenticateUserByName(
                    username = request.adminUser,
                    pw = request.adminPassword,
                )
            )

            // A sign-in without a token or user id fails here instead of carrying on with an
            // unauthenticated client.
            val token = auth.accessToken
                ?: error("Jellyfin accepted the sign-in but returned no access token")
            val userId = auth.user?.id
                ?: error("Jellyfin accepted the sign-in but returned no user")

            val adminApi = jellyfin.createApi(request.baseUrl, token, deviceInfo = deviceInfo)
            // The cache is not keyed by request, so later calls on this instance reuse this
            // session whatever request they pass.
            AdminSession(adminApi, token, userId.toString())
                .also { adminSession = it }
        }

    /** The server's current virtual folders, as the pure planner's input. */
    internal suspend fun readExistingLibraries(
        request: BringUpRequest,
    ): List<ExistingLibrary> {

        val admin = admin(request)

        val folders by admin.api.libraryStructureApi.getVirtualFolders()

        // A missing name becomes "" and missing locations an empty list, so such a library never
        // owns a planned folder.
        return folders.map { folder ->
            ExistingLibrary(
                name = folder.name ?: "",
                type = folder.collectionType,
                paths = folder.locations ?: emptyList(),
                itemId = folder.itemId,
            )
        }
    }

    /**
     * Write the transcoding decision into the server's `encoding` named configuration.
     *
     * Only the keys the planner writes are changed; every other key of the document
     * the server returned is sent back as it was. Key lookup is case-insensitive
     * against the keys the server actually returned, so a write cannot grow a
     * duplicate key for the same setting.
     */
    internal suspend fun applyTranscoding(api: ApiClient, decision: TranscodingDecision) {
        val configuration = api.configurationApi

        val raw by configuration.getNamedConfiguration(ENCODING_CONFIG_KEY)
        // Anything other than a JSON object, such as an array, is treated as an error rather than
        // overwritten.
        val parsed = json.parseToJsonElement(raw.decodeToString()) as? JsonObject
            ?: error("Jellyfin returned an encoding configuration that is not a JSON object")

        // Writes are applied in order, each to the result of the last; keys the planner does not
        // write keep their values.
        val updated = TranscodingPlanner.encodingWrites(decision).entries.fold(parsed) { doc, entry ->
            doc.put(entry.key, entry.value)
        }
        // The whole document is sent back, so untouched settings are written with the values just
        // read.
        configuration.updateNamedConfiguration(ENCODING_CONFIG_KEY, updated)
    }

    /** A [BringUpResult] that changed nothing and says why. */
    internal fun refused(plan: BringUpPlan, why: String): BringUpResult = BringUpResult(
        outcome = BringUpOutcome.Refused,
        bootstrapped = false,
        created = emptyList(),
        alreadyCovered = plan.alreadyCovered.map { it.existingName },
        mismatches = plan.mismatches,
        transcodingApplied = false,
        adminToken = null,
        adminUserId = null,
        why = why,
    )

    /** The operator-facing account of an applied result. */
    internal fun successWhy(
        bootstrapped: Boolean,
        created: List<PlannedLibrary>,
        plan: BringUpPlan,
    ): String = buildString {
        if (bootstrapped) append("Calrolia set your Jellyfin server up. ")
        if (created.isNotEmpty()) {
            // One library reads "library", any other count "libraries".
            append("It added ${created.size} librar")
            append(if (created.size == 1) "y: " else "ies: ")
            append(created.joinToString(", ") { "${it.name} (${it.type.serialName})" })
            append(". ")
        }
        if (plan.transcoding.apply) append("${plan.transcoding.why} ")
        if (plan.mismatches.isNotEmpty()) {
            // Mismatched libraries were never written to, which is why they are reported as left
            // as they were.
            append("It left " + plan.mismatches.size.toString() + " librar")
            append(if (plan.mismatches.size == 1) "y " else "ies ")
            append("exactly as you had it. ")
        }
    }.trim().ifEmpty { "Nothing needed doing." }

    /**
     * A digest of the live server as the plan found it: the fields of
     * [PublicSystemInfo] that the plan depends on, plus the full [existing] library
     * set (sorted by name, with the paths of each library sorted). SHA-256 over the
     * canonical lines above.
     */
    internal fun worldFingerprint(info: PublicSystemInfo, existing: List<ExistingLibrary>): String = sha256(
        buildString {
            // One line per field; libraries sorted by name and paths sorted, so server listing
            // order does not change the digest. A library with no type contributes "-" in that
            // slot.
            append("id=").append(info.id).append('\n')
            append("wizard=").append(info.startupWizardCompleted).append('\n')
            existing.sortedBy { it.name }.forEach { lib ->
                append("lib=").append(lib.name).append('|')
                    .append(lib.type?.serialName ?: "-").append('|')
                    .append(lib.paths.sorted().joinToString(",")).append('\n')
            }
        },
    )

    companion object {
        const val BRING_UP_DEVICE_ID = "calrolia-companion-bringup"
        const val BRING_UP_DEVICE_NAME = "Calrolia Companion Setup"

        /** The named configuration carrying the transcoding/HW-accel settings. */
        const val ENCODING_CONFIG_KEY = "encoding"

        // Two minutes overall, one second between probes.
        const val DEFAULT_READY_TIMEOUT_MS = 120_000L
        const val DEFAULT_POLL_MS = 1_000L

        /** Lenient about unknown keys, and encodes default values. */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Put [value] under [key], replacing an existing key that matches ignoring
         * case, so a write never appends a *second* key for the same setting.
         */
        private fun JsonObject.put(key: String, value: JsonElement): JsonObject {
            // The server's own spelling is kept: writing "foo" where the server returned "Foo"
            // replaces "Foo" and adds no new key.
            val existing = keys.firstOrNull { it.equals(key, ignoreCase = true) }
            // The copied map keeps insertion order, so the document's key order is unchanged.
            return JsonObject(toMutableMap().apply { this[existing ?: key] = value })
        }

        /**
         * Directory-path identity: surrounding whitespace and trailing separators
         * removed, separators unified, compared ignoring case. `/media/movies` and
         * `/media/movies/` are one directory.
         */
        private fun samePath(a: String, b: String): Boolean =
            a.trim().trimEnd('/', '\\').replace('\\', '/')
                .equals(b.trim().trimEnd('/', '\\').replace('\\', '/'), ignoreCase = true)
    }
}
