/*
 * Applies a reviewed bring-up plan to a Jellyfin server, but only after checking again that the
 * plan still matches both what was confirmed and what the server looks like now. run() refuses in
 * any of these cases: the plan is blocked, the confirmation fingerprint differs from the plan's,
 * the server stops answering, or the world fingerprint has changed since planning. Only after
 * those checks does it write. The writes run in this order: the optional startup wizard, one admin
 * session, each planned library, optional transcoding, then an optional library refresh. Local
 * flags track progress so that a failure partway through reports exactly what was already done.
 */
package com.calrolia.desktop.companion.bringup

import java.util.concurrent.CancellationException

import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.libraryStructureApi
import org.jellyfin.sdk.model.api.AddVirtualFolderDto

/** The destructive step, reachable only through a confirmed [BringUpConfirmation]. */
public class JellyfinBringUpApplyBlock internal constructor(
    private val plan: BringUpPlan,
    private val confirmation: BringUpConfirmation,
    private val owner: JellyfinBringUp,
    private val request: BringUpRequest,
) {
    /**
     * Returns a refusal, NothingToDo, Completed or Failed result; coroutine cancellation is
     * rethrown rather than turned into a result.
     */
    public suspend fun run(): BringUpResult {
        plan.blocked?.let { return owner.refused(plan, it) }
        // The approval is tied to one exact plan, so an approval given for a plan with a different
        // set of libraries cannot authorize this one.
        if (confirmation.planFingerprint != plan.fingerprint) {
            return owner.refused(
                plan,
                "Calrolia did not change anything: the approval it was given was for a different " +
                    "set of libraries than the one it was asked to create. Review the proposed " +
                    "libraries and confirm again.",
            )
        }
        // Re-probe immediately before writing and refuse on any change.
        val fresh = owner.probePublicInfo(request.baseUrl)
            ?: return owner.refused(
                plan,
                "Calrolia did not change anything: the server at ${request.baseUrl} stopped " +
                    "answering before it could. Nothing was written. It will try again on its own.",
            )
        // Existing libraries are read only when the wizard is already done and the plan is not a
        // bootstrap. If that read fails, nothing is written.
        val freshExisting = if (fresh.startupWizardCompleted == true && !plan.bootstrap) {
            try {
                owner.readExistingLibraries(request)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                return owner.refused(
                    plan,
                    "Calrolia did not change anything: it could not read the libraries on " +
                        "${request.baseUrl} before writing. Nothing was written. Run setup again.",
                )
            }
        } else {
            // In this branch no libraries are read, and an empty list is passed to the fingerprint
            // below.
            emptyList()
        }
        // Any difference between the state just probed and the state the plan was built from leads
        // to a refusal, so a change made elsewhere during review is not written over.
        if (owner.worldFingerprint(fresh, freshExisting) != plan.worldFingerprint) {
            return owner.refused(
                plan,
                "Calrolia did not change anything: this server was set up or changed by someone " +
                    "else while you were reviewing. Nothing was written. Run setup again to see " +
                    "what it looks like now.",
            )
        }
        // A plan with nothing to write returns without opening an admin session and names each
        // already-covered folder by its existing library name.
        if (!plan.writes) {
            return BringUpResult(
                outcome = BringUpOutcome.NothingToDo,
                bootstrapped = false,
                created = emptyList(),
                alreadyCovered = plan.alreadyCovered.map { it.existingName },
                mismatches = plan.mismatches,
                transcodingApplied = false,
                adminToken = null,
                adminUserId = null,
                why = "Your server already has a library for every folder Calrolia found, so " +
                    "nothing needed doing.",
            )
        }

        // These locals record progress for the catch block below; each one is updated only after
        // its step's call has returned.
        val created = mutableListOf<PlannedLibrary>()
        var wizardCompleted = false
        var transcodingApplied = false
        try {
            if (plan.bootstrap) {
                owner.runStartupWizard(request)
                wizardCompleted = true
                owner.log("calrolia-companion bringup=wizard-completed user=${request.adminUser}")
            }

            // Connect once, then create the libraries one at a time.
            val session = owner.admin(request)
            for (library in plan.create) {
                session.api.libraryStructureApi.addVirtualFolder(
                    library.name,
                    library.type,
                    listOf(library.path),
                    false,
                    AddVirtualFolderDto(),
                )
                // A library is appended only after addVirtualFolder returns, so a failure on the
                // third of five libraries reports two created, and the rest are not attempted.
                created += library
                owner.log("calrolia-companion bringup=library-created ${library.render()}")
            }

            // Transcoding is reported as applied only once the call has returned.
            if (plan.transcoding.apply) {
                owner.applyTranscoding(session.api, plan.transcoding)
                transcodingApplied = true
                owner.log("calrolia-companion bringup=transcoding ${plan.transcoding.render()}")
            }

            // A refresh is requested only when at least one library was added in this run and the
            // request asks for it.
            if (created.isNotEmpty() && request.refreshAfterCreate) {
                runCatching { session.api.libraryApi.refreshLibrary() }
                    .onFailure {
                        // runCatching also catches CancellationException, so it is rethrown here
                        // to keep cancellation working.
                        if (it is CancellationException) throw it
                        // Non-fatal: a scan that did not start is only logged.
                        owner.log("calrolia-companion bringup=scan-not-started why=\"${it.message}\"")
                    }
            }

            return BringUpResult(
                outcome = BringUpOutcome.Completed,
                bootstrapped = wizardCompleted,
                created = created,
                alreadyCovered = plan.alreadyCovered.map { it.existingName },
                mismatches = plan.mismatches,
                transcodingApplied = transcodingApplied,
                adminToken = session.token,
                adminUserId = session.userId,
                why = owner.successWhy(wizardCompleted, created, plan),
            )
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // The session details are read from owner.adminSession, because the local session does
            // not exist when admin() itself threw. Nothing done before the failure is undone.
            return BringUpResult(
                outcome = BringUpOutcome.Failed,
                bootstrapped = wizardCompleted,
                created = created,
                alreadyCovered = plan.alreadyCovered.map { it.existingName },
                mismatches = plan.mismatches,
                transcodingApplied = transcodingApplied,
                adminToken = owner.adminSession?.token,
                adminUserId = owner.adminSession?.userId,
                why = "Calrolia set up part of your server and then hit a problem: " +
                    "${t.message ?: t::class.java.simpleName}. It created ${created.size} " +
                    "librar(ies) before stopping, and changed nothing else. Nothing was removed.",
            )
        }
    }
}
