package com.calrolia.desktop.remote

/**
 * The outcome of reconciling the wanted public exposure with what is live, as data.
 */
sealed interface ExposureReconcile {
  /** Exposure is not wanted. */
  data object Disabled : ExposureReconcile

  /** Exposure is wanted. */
  data object DesiredOn : ExposureReconcile

  /** Nothing could be confirmed yet; [reason] says why. */
  data class Unconfirmed(val reason: DesiredOffReason) : ExposureReconcile

  /** Nothing is published. */
  data object NothingPublished : ExposureReconcile

  /** A published road was torn down; [reason] says why. */
  data class ToreDown(val reason: DesiredOffReason) : ExposureReconcile
}
