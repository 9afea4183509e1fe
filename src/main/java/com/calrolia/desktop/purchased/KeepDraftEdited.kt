package com.calrolia.desktop.purchased

/** Keeps the edited draft. */
internal suspend fun keepDraftEdited(next: ImportPurchases.State) {
    // Uses the state passed in, not a MutableState's current value.
    ImportPurchases.keepDraft(next)
}
