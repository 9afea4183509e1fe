package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.settings.MemberActionOutcome
import kotlin.coroutines.cancellation.CancellationException
import org.jellyfin.sdk.api.client.exception.InvalidStatusException

/** A failed household read as one verdict: refused sign-in, a server refusal, or no server at all. */
fun classifyMemberFailure(error: Throwable): MemberActionOutcome = when (error.serverStatus()) {
    401, 403 -> MemberActionOutcome.NOT_PERMITTED
    null -> MemberActionOutcome.UNREACHABLE
    else -> MemberActionOutcome.REFUSED
}

/** The extension form of [classifyMemberFailure]. */
@JvmName("classifyMemberFailureOf")
fun Throwable.classifyMemberFailure(): MemberActionOutcome = classifyMemberFailure(this)

/** The HTTP status the server answered with, anywhere in the cause chain; null when no answer came. */
internal fun Throwable.serverStatus(): Int? =
    generateSequence(this) { it.cause }.filterIsInstance<InvalidStatusException>().firstOrNull()?.status

/** Runs [block]; any failure but cancellation becomes [failed] of it. */
internal inline fun <T> answering(failed: (Throwable) -> T, block: () -> T): T =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failed(e)
    }
