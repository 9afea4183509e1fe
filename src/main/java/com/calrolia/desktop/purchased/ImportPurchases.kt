package com.calrolia.desktop.purchased

import com.calrolia.tv.purchased.ingest.AmazonOrdersIngest
import com.calrolia.tv.purchased.ingest.GoogleTakeoutIngest
import com.calrolia.tv.purchased.ingest.PurchasedExportSource
import com.calrolia.tv.purchased.ingest.PurchasedImport
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The "purchased" screen's logic: take the exports a person asked us to look at,
 * turn them into a [PurchasedImport.Plan], and hold the answers they give for each title.
 *
 * It holds no screen and no dialog. It takes files and gives back a [State] to draw.
 *
 *  - Each store's export is a file the person chose. If a file cannot be read,
 *    that is [State.error], not a silent empty list.
 *  - A catalogue is written only when asked, in the shape [PurchasedImport] produces.
 *  - Re-reading a store's export replaces that store's candidates; other stores
 *    are left alone.
 */
object ImportPurchases {

    /** What the screen draws. Immutable; every method returns a new one. */
    data class State(
        val plan: PurchasedImport.Plan? = null,
        val choices: PurchasedImport.Choices = PurchasedImport.Choices.NONE,
        /** Which exports are loaded, one "Store: label" line per store. */
        val found: List<String> = emptyList(),
        /** Notes from scanning that are not failures. */
        val notes: List<String> = emptyList(),
        /** Where the catalogue was last saved, once saved. */
        val savedTo: File? = null,
        /** Where the catalogue was last published, once published. */
        val sharedTo: File? = null,
        /** The plain-English reason a step did not work. Null when all is well. */
        val error: String? = null,
        /** Whether the screen should show it is waiting on something. */
        val busy: Boolean = false,
        /** Whether "include them all" is waiting for the person to confirm. */
        val askingToIncludeAll: Boolean = false,
    )

    /** The tally the summary line and the save button read from, computed here so the two agree. */
    data class Summary(
        val readyMovies: Int,
        val readyShows: Int,
        val needsRuling: Int,
        val needsTitle: Int,
        val leftOut: Int,
    ) {
        /**
         * Only "movie" and "show" are counted, so an included title of any other kind adds to
         * neither. For example, 4 movies and 2 shows make 6.
         */
        val ready: Int get() = readyMovies + readyShows
        /**
         * Both parts come from pending, so answered titles never count. For example, 1 needing a
         * ruling and 2 needing a title make 3.
         */
        val needsYou: Int get() = needsRuling + needsTitle
    }

    /**
     * Read the file a person chose and fold it into [state].
     *
     * Each store found in [chosen] replaces that store's earlier candidates,
     * source stamp and "found" line; other stores are kept as they were.
     */
    fun scan(state: State, chosen: File): State {
        // Any throw from reading the file becomes an error naming the file, and the plan and
        // choices stay exactly as they were.
        return runCatching { PurchasedExportSource.scan(chosen) }.fold(
            onSuccess = { loaded ->
                // Nothing usable in the file: keep the plan, only add its notes.
                if (loaded.isEmpty) {
                    // This returns from scan itself, since fold is inline, so savedTo and
                    // askingToIncludeAll keep their earlier values.
                    return state.copy(
                        notes = (state.notes + loaded.notes).distinct(),
                        error = null,
                        busy = false,
                    )
                }

                // Re-reading a store supersedes it: its old candidates and stamp are
                // dropped and the freshly parsed ones take their place.
                val held = state.plan?.candidates.orEmpty()
                var candidates = held
                var sources = state.plan?.sources.orEmpty()
                var skipped = state.plan?.skipped.orEmpty()
                var found = state.found

                for (part in listOfNotNull(loaded.google, loaded.amazon)) {
                    // Only the google and amazon parts reach here, so any store that is not
                    // "youtube" goes to the Amazon parser.
                    val parsed = when (part.store) {
                        "youtube" ->
                            GoogleTakeoutIngest.parse(part.text, part.fileName).let { it.candidates to it.skipped }
                        else ->
                            AmazonOrdersIngest.parse(part.text).let { it.candidates to it.skipped }
                    }
                    val (fresh, notParsed) = parsed
                    // The kept stores' rows come first and the re-read store's rows go last.
                    // Choices are keyed by candidate key and are not touched here, so answers for
                    // keys that reappear still apply.
                    candidates = (candidates.filterNot { it.source == part.store } + fresh)
                    sources = (sources.filterNot { it.id == part.store }
                        + PurchasedImport.SourceStamp(part.store, part.harvestedOn))
                    // A store's earlier skipped entries are not removed here. Repeats collapse
                    // through distinct when the plan is built below.
                    skipped = skipped + notParsed
                    // Found lines start with the store's label, as in "Google: label", so
                    // re-reading "youtube" drops the old "Google: …" line before adding the new
                    // one.
                    found = found.filterNot { it.startsWith(storeLabel(part.store)) } +
                        "${storeLabel(part.store)}: ${part.label}"
                }

                state.copy(
                    plan = PurchasedImport.Plan(
                        candidates = candidates,
                        sources = sources.sortedBy { it.id },
                        skipped = skipped.distinct(),
                    ),
                    found = found.sorted(),
                    notes = (state.notes + loaded.notes).distinct(),
                    savedTo = null, // the catalogue on screen is no longer the one in the file
                    error = null,
                    busy = false,
                    askingToIncludeAll = false, // "include them all" was offered for a list that is not this one
                )
            },
            onFailure = {
                state.copy(error = "${chosen.name} could not be read.", busy = false)
            },
        )
    }

    /**
     * Take a store's export out of the catalogue.
     *
     * The store's candidates and source stamp are dropped, so a later export of it
     * arrives fresh, and the answers held for its rows go too.
     */
    fun forget(state: State, store: String): State {
        // With no plan there is nothing to forget, so the state comes back untouched, savedTo
        // included.
        val current = state.plan ?: return state

        // Skipped entries are not per store, so they are kept whole.
        val plan = PurchasedImport.Plan(
            candidates = current.candidates.filterNot { it.source == store },
            sources = current.sources.filterNot { it.id == store },
            skipped = current.skipped,
        )
        // The keys must come from the old plan, since the new one no longer holds this store's
        // rows.
        val gone = current.candidates.filter { it.source == store }.map { it.key }.toSet()
        val choices = state.choices.copy(
            include = state.choices.include - gone,
            exclude = state.choices.exclude - gone,
            titles = state.choices.titles - gone,
            kinds = state.choices.kinds - gone,
        )
        return state.copy(
            plan = plan,
            choices = choices,
            found = state.found.filterNot { it.startsWith(storeLabel(store)) },
            savedTo = null, // the file on disk no longer matches what is on screen
        )
    }

    /** Answer one title. Includes and excludes cannot both be true, and answering again replaces, never stacks. */
    fun rule(state: State, key: String, include: Boolean): State = state.copy(
        choices = state.choices.copy(
            include = if (include) state.choices.include + key else state.choices.include - key,
            exclude = if (include) state.choices.exclude - key else state.choices.exclude + key,
        ),
        savedTo = null, // anything already written is now out of date
    )

    /** Give a title the person's own name; a blank title drops it again. */
    fun retitle(state: State, key: String, title: String): State = state.copy(
        choices = state.choices.copy(
            titles = if (title.isBlank()) state.choices.titles - key
                     else state.choices.titles + (key to title),
        ),
        savedTo = null,
    )

    /** Set the kind for a title. */
    fun setKind(state: State, key: String, kind: String): State = state.copy(
        choices = state.choices.copy(kinds = state.choices.kinds + (key to kind)),
        savedTo = null,
    )

    /**
     * Include or leave out every title still waiting for an answer, in one go.
     * Titles already answered are left as they are.
     */
    fun ruleAllPending(state: State, include: Boolean): State {
        // With no plan, or nothing waiting, the state comes back unchanged and savedTo is kept.
        val plan = state.plan ?: return state
        // This is the same filter as pending, so a title that was only retitled or given a kind
        // still counts as waiting.
        val waiting = plan.needsYou.map { it.key }
            .filterNot { it in state.choices.exclude || it in state.choices.include }
        // Each rule call clears savedTo. For example, with 3 waiting titles and 1 already
        // excluded, only 2 are answered.
        return waiting.fold(state) { acc, key -> rule(acc, key, include) }
    }

    /** Offer to include everything still waiting, asking first when there is anything waiting. */
    fun askToIncludeAll(state: State): State = state.copy(askingToIncludeAll = pending(state).isNotEmpty())

    /** Back out of including everything, having been told the count. */
    fun cancelIncludeAll(state: State): State =
        if (!state.askingToIncludeAll) state else state.copy(askingToIncludeAll = false)

    /** Do it, now that they know how many of their titles that is. */
    fun includeAllConfirmed(state: State): State =
        if (!state.askingToIncludeAll) state
        else ruleAllPending(state, include = true).copy(askingToIncludeAll = false)

    /** The question itself, so the wording is made where the count is. */
    fun includeAllQuestion(state: State): String {
        // For example, n = 3 gives "Include all 3 titles?".
        val n = pending(state).size
        return if (n == 1) "Include the one title still waiting?" else "Include all $n titles?"
    }

    /** The word on the button that confirms it. */
    fun includeAllConfirmLabel(state: State): String =
        if (pending(state).size == 1) "Yes, include it" else "Yes, include them all"

    /** The catalogue as it stands right now, as the text that will be written. Blank until there is a plan. */
    fun catalogJsonFor(state: State, today: String = java.time.LocalDate.now().toString()): String =
        state.plan?.let { PurchasedImport.catalogJson(it, state.choices, today) }.orEmpty()

    /** How the summary reads. Kept out of the composable so the words can be tested. */
    fun summary(state: State): Summary {
        // With no plan every count is zero.
        val plan = state.plan ?: return Summary(0, 0, 0, 0, 0)
        // Ready and left-out counts come from the resolved titles, so they follow the same rules
        // the saved catalogue uses.
        val titles = PurchasedImport.resolve(plan, state.choices)
        val included = titles.filter { it.included }
        return Summary(
            readyMovies = included.count { it.kind == "movie" },
            readyShows = included.count { it.kind == "show" },
            needsRuling = pending(state).count { it.verdict == PurchasedImport.Verdict.NEEDS_RULING },
            needsTitle = pending(state).count { it.verdict == PurchasedImport.Verdict.NEEDS_TITLE },
            leftOut = titles.count { !it.included },
        )
    }

    /** Titles that need the person and have not been answered yet. */
    fun pending(state: State): List<PurchasedImport.Candidate> {
        val plan = state.plan ?: return emptyList()
        // A title counts as answered only once it is in include or exclude.
        return plan.needsYou.filterNot { it.key in state.choices.include || it.key in state.choices.exclude }
    }

    /** The titles somebody has answered, in plan order, so the screen can take one back. */
    fun answered(state: State): List<PurchasedImport.Candidate> {
        val plan = state.plan ?: return emptyList()
        // Answers held for keys that are no longer in the plan are not listed.
        return plan.candidates.filter { it.key in state.choices.include || it.key in state.choices.exclude }
    }

    /** How many distinct titles the held answers say something about. */
    fun answersHeld(state: State): Int =
        (state.choices.include + state.choices.exclude + state.choices.titles.keys + state.choices.kinds.keys).size

    /** Titles left out by the plan that nobody has answered yet. */
    fun ruledOut(state: State): List<PurchasedImport.Candidate> {
        val plan = state.plan ?: return emptyList()
        // Once a person includes or excludes one of these titles, it leaves this list.
        return plan.of(PurchasedImport.Verdict.EXCLUDED)
            .filterNot { it.key in state.choices.include || it.key in state.choices.exclude }
    }

    /** The title a row will carry: the person's own, else the classifier's. Mirrors [PurchasedImport]. */
    fun titleOf(state: State, candidate: PurchasedImport.Candidate): String =
        PurchasedImport.titleFor(candidate, state.choices)

    /** The kind a row will carry — decided in [PurchasedImport], not here. */
    fun kindOf(state: State, candidate: PurchasedImport.Candidate): String =
        PurchasedImport.kindFor(candidate, state.choices)

    /** Where to put the catalogue if a person has not said otherwise. */
    fun defaultTarget(): File {
        // If user.home is missing, the working directory is used.
        val home = File(System.getProperty("user.home") ?: ".")
        // A home folder with no Desktop folder gets the file directly.
        val desktop = File(home, "Desktop").takeIf { it.isDirectory } ?: home
        return File(desktop, CATALOG_FILE_NAME)
    }

    /**
     * Write the catalogue the person has built, to wherever they chose.
     *
     * Refuses when nothing is selected rather than writing an empty catalogue.
     */
    fun save(state: State, target: File, today: String = java.time.LocalDate.now().toString()): State {
        val plan = state.plan ?: return state.copy(error = "There is nothing to save yet.")
        val text = PurchasedImport.catalogJson(plan, state.choices, today)

        // Nothing is written, and the earlier file on disk is left as it was.
        if (PurchasedImport.resolve(plan, state.choices).none { it.included }) {
            return state.copy(
                error = "Nothing was selected, so there is nothing to save. Tick at least one title.",
                savedTo = null, // the last file is no longer what is on screen
                busy = false,
            )
        }

        return runCatching {
            // The mkdirs result is ignored. A folder that cannot be made shows up as a failure in
            // writeText.
            target.parentFile?.mkdirs()
            // Unlike publish, this writes straight over the target with no staging file.
            target.writeText(text)
        }.fold(
            onSuccess = { state.copy(savedTo = target, error = null, busy = false) },
            onFailure = {
                // Keep what they have done; a failed save never loses the answers.
                state.copy(error = "Couldn't write ${target.name}. Try somewhere else, like your Desktop.", busy = false)
            },
        )
    }

    /** A store's label, for a sentence somebody reads, rather than the id the pipeline keys on. */
    fun storeLabel(store: String): String = when (store) {
        "youtube" -> "Google"
        "amazon" -> "Amazon"
        else -> store
    }

    /** Where the shared catalogue lives: under APPDATA, else the home folder, in a "Calrolia" folder. */
    fun sharedCatalogFile(): File {
        // APPDATA is set on Windows. Elsewhere this falls back to the home folder, giving for
        // example <home>/Calrolia/purchased-catalog.json.
        val root = System.getenv("APPDATA") ?: System.getProperty("user.home") ?: "."
        return File(File(root, "Calrolia"), CATALOG_FILE_NAME)
    }

    /** Where the half-built choices are kept so a reopened app is the app they left. */
    fun draftFile(): File = File(sharedCatalogFile().parentFile, DRAFT_FILE_NAME)

    /** Keep the choices as they stand in the draft file, and hand [state] back unchanged. */
    fun keepDraft(state: State, draft: File = draftFile()): State {
        // The state comes back as it was, so this can sit in a chain of state updates.
        PurchaseDraftStore(draft).save(state.choices)
        return state
    }

    /** The choices kept in the draft file, or none when there is no draft. */
    fun draftOnDisk(draft: File = draftFile()): PurchasedImport.Choices =
        PurchaseDraftStore(draft).load() ?: PurchasedImport.Choices.NONE

    /** Remove the published catalogue, if there is one. A failed delete is ignored. */
    fun unpublish(state: State, target: File = sharedCatalogFile()): State {
        // sharedTo is cleared even when the delete did not happen.
        runCatching { if (target.isFile) target.delete() }
        return state.copy(sharedTo = null, error = null, busy = false)
    }

    /** Where the published catalogue is, if it exists on this machine. */
    fun sharedOnDisk(target: File = sharedCatalogFile()): File? =
        target.takeIf { it.isFile }

    /**
     * Publish the catalogue to the shared location.
     *
     * The catalogue is written through [writeAtomically], and the draft is
     * cleared once the file is written.
     */
    fun publish(
        state: State,
        target: File = sharedCatalogFile(),
        today: String = java.time.LocalDate.now().toString(),
        draft: File = draftFile(),
    ): State {
        val plan = state.plan ?: return state.copy(error = "There is nothing to save yet.")
        val text = PurchasedImport.catalogJson(plan, state.choices, today)

        // This is the same refusal as save. The shared file and the draft are both left as they
        // were.
        if (PurchasedImport.resolve(plan, state.choices).none { it.included }) {
            return state.copy(
                error = "Nothing was selected, so there is nothing to save. Tick at least one title.",
                busy = false,
            )
        }

        // The draft goes only after the file is written: deleting it first and
        // failing to write would leave a person with neither.
        return runCatching {
            writeAtomically(target, text)
            // A failure here also lands in onFailure, even though the catalogue is already
            // written.
            PurchaseDraftStore(draft).clear()
        }.fold(
            onSuccess = {
                state.copy(savedTo = null, sharedTo = target, error = null, busy = false)
            },
            onFailure = {
                val folder = target.parentFile?.absolutePath.orEmpty()
                state.copy(
                    error = "Couldn't save your list on this computer. Calrolia may not be able to write to $folder.",
                    busy = false,
                )
            },
        )
    }

    /**
     * Writes [json] to a `.part` file beside [target] and moves it into place;
     * if the move fails, [target] is written directly.
     */
    private fun writeAtomically(target: File, json: String) {
        // The staging file sits beside the target, so their folder must exist first.
        target.parentFile?.mkdirs()
        // For example, purchased-catalog.json is staged as purchased-catalog.json.part in the same
        // folder.
        val staging = File(target.parentFile, target.name + ".part")
        try {
            staging.writeText(json)
            try {
                // REPLACE_EXISTING is needed because an earlier publish usually left a target.
                // Without it the move would throw and fall back every time.
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (_: Throwable) {
                // If the move fails, the text is written directly and the staging file is left for
                // the cleanup below.
                target.writeText(json)
            }
        } catch (e: Throwable) {
            // This runs only when the staging write or the fallback write throws. The original
            // error is rethrown so publish reports it.
            runCatching { if (staging.exists()) staging.delete() }
            throw e
        }
        // Remove a staging file left behind when the move fell back to a plain write.
        runCatching { if (staging.exists()) staging.delete() }
    }

    /**
     * The default save target and the shared catalogue both use this name, and the staging file
     * adds ".part" to it.
     */
    const val CATALOG_FILE_NAME = "purchased-catalog.json"
    const val DRAFT_FILE_NAME = "purchased-catalog-draft.json"
    const val INCLUDE_ALL = "Include them all"
    const val LEAVE_ALL_OUT = "Leave them all out"
    const val INCLUDE_ALL_CANCEL = "No, let me choose"
}
