/*
 * Turns each members-door verdict into the sentence the user sees, with the member's display name
 * filled in. Every when covers each case of its enum or sealed result, so adding a case forces a
 * new line here.
 */
package com.calrolia.tv.members

/** The words for every members-door verdict, DONE included. */
object MemberCopy {
    /**
     * This is shared by the password and PIN refusals, which both promise that nothing changed;
     * the switch and add lines use their own shorter wording.
     */
    private const val UNREACHABLE = "Calrolia can't reach your server right now, so nothing changed. Try again in a moment."

    fun freeProfileRefusal(outcome: ProfilePasswordClearOutcome, displayName: String): String = when (outcome) {
        ProfilePasswordClearOutcome.DONE -> "Done. $displayName no longer asks for a password."
        ProfilePasswordClearOutcome.OWNER -> "$displayName runs your server, so that profile keeps its password."
        ProfilePasswordClearOutcome.NOT_PERMITTED -> "Only the household owner can take $displayName's password away."
        ProfilePasswordClearOutcome.GONE -> "$displayName is no longer on your server."
        ProfilePasswordClearOutcome.UNREACHABLE -> UNREACHABLE
    }

    fun pinRefusal(outcome: MemberPinOutcome, displayName: String): String = when (outcome) {
        MemberPinOutcome.DONE -> "Done. $displayName now asks for its PIN."
        // This matches the 4 to 8 digit check MemberSession applies before it calls the server.
        MemberPinOutcome.NOT_DIGITS -> "A PIN is 4 to 8 digits."
        // MemberSession reports a 403 from the change itself as a wrong password, because
        // permission was already checked before the change.
        MemberPinOutcome.WRONG_PASSWORD -> "That current password isn't right, so $displayName's PIN is unchanged."
        MemberPinOutcome.OWNER -> "$displayName runs your server, so that profile keeps a full password instead of a PIN."
        MemberPinOutcome.NOT_PERMITTED -> "Only $displayName or the household owner can change that PIN."
        MemberPinOutcome.UNREACHABLE -> UNREACHABLE
    }

    internal fun switchRefusal(answer: MemberSwitchAnswer, displayName: String): String = when (answer) {
        MemberSwitchAnswer.SWITCHED -> "Now watching as $displayName."
        MemberSwitchAnswer.WRONG_SECRET -> "That PIN or password isn't right. Try again."
        MemberSwitchAnswer.GONE -> "$displayName is no longer on your server."
        MemberSwitchAnswer.REFUSED -> "Your server won't sign $displayName in right now."
        // Unlike the shared line, this one does not say that nothing changed.
        MemberSwitchAnswer.UNREACHABLE -> "Calrolia can't reach your server right now. Try again in a moment."
    }

    internal fun addLine(result: ProfileAddResult, name: String): String = when (result) {
        is ProfileAddResult.Added -> "Done. ${result.row.name ?: name} is on the list."
        ProfileAddResult.EmptyName -> "Type a name for the new profile."
        ProfileAddResult.NameTaken -> "Someone in your household is already called $name."
        ProfileAddResult.Refused -> "Your server didn't accept $name as a profile name."
        ProfileAddResult.NotPermitted -> "Only the household owner can add profiles."
        ProfileAddResult.Unreachable -> "Calrolia can't reach your server right now. Try again in a moment."
    }
}
