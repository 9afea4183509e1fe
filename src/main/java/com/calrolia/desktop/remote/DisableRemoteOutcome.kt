package com.calrolia.desktop.remote

/**
 * The separate facts reported by disabling remote access.
 */
data class DisableRemoteOutcome(
  val funnelDown: Boolean,
  val scopedUserRemoved: Boolean,
  val backendCleared: Boolean = false,
  val handedOverTo: RoadElsewhere? = null,
) {
  /** True only when all three facts hold. */
  val clean: Boolean get() = funnelDown && scopedUserRemoved && backendCleared
}
