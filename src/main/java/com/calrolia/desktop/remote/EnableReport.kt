package com.calrolia.desktop.remote

/**
 * What the user is told about an enable attempt. [Failed] carries only a code.
 */
sealed interface EnableReport {
  /**
   * Ok and Silent carry no data; only Failed has a payload.
   */
  data object Ok : EnableReport
  data object Silent : EnableReport
  data class Failed(val code: String) : EnableReport
}
