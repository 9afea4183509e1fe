package com.calrolia.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrolia.desktop.remote.MoveHomeServerOffer
import com.calrolia.desktop.remote.ReadyPress
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.desktop.remote.RemoteEnableState
import com.calrolia.desktop.remote.readyPress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable private fun Spacer(height: Int) { Spacer(Modifier.height(height.dp)) }

@Composable private fun rememberCoroutineScopeCompat() = androidx.compose.runtime.rememberCoroutineScope()

/** Opens [url] in the default browser when the desktop supports it; any failure is ignored. */
private fun openInBrowser(url: String) {
  // Covers a malformed URL and browse failures alike. Where the desktop is unsupported nothing
  // opens and nothing is reported.
  runCatching {
    if (java.awt.Desktop.isDesktopSupported()) {
      java.awt.Desktop.getDesktop().browse(java.net.URI(url))
    }
  }
}

// Accessors for the state the screen's bodies read and write.
private fun remoteEnableState(state: State<RemoteEnableState>): RemoteEnableState = state.value

private fun signInEmail(email: MutableState<String>): String = email.value

private fun setSignInEmail(email: MutableState<String>, value: String) {
  email.value = value
}

/**
 * The text is stored as typed, with no trimming or validation.
 */
private fun signInEmailChanged(email: MutableState<String>, value: String) {
  setSignInEmail(email, value)
}

private fun signInCode(code: MutableState<String>): String = code.value

private fun setSignInCode(code: MutableState<String>, value: String) {
  code.value = value
}

private fun signInCodeChanged(code: MutableState<String>, value: String) {
  setSignInCode(code, value)
}

private fun readyConfirmingMoveBack(confirmingMoveBack: MutableState<Boolean>): Boolean =
  confirmingMoveBack.value

private fun setReadyConfirmingMoveBack(
  confirmingMoveBack: MutableState<Boolean>,
  value: Boolean,
) {
  confirmingMoveBack.value = value
}

private fun tailscaleManualOpened(manualOpened: MutableState<Boolean>): Boolean =
  manualOpened.value

private fun setTailscaleManualOpened(
  manualOpened: MutableState<Boolean>,
  value: Boolean,
) {
  manualOpened.value = value
}

private fun keepRunningAnswered(answered: MutableState<Boolean?>): Boolean? = answered.value

private fun setKeepRunningAnswered(answered: MutableState<Boolean?>, value: Boolean?) {
  answered.value = value
}

private fun readyPressAction(
  moveOffer: MoveHomeServerOffer,
  scope: CoroutineScope,
  controller: RemoteEnableController,
  confirmingMoveBack: MutableState<Boolean>,
) {
  // Only EnableNow starts work. ConfirmMoveBack just raises the confirmation flag and leaves
  // enabling to a later step.
  when (readyPress(moveOffer)) {
    ReadyPress.ConfirmMoveBack -> setReadyConfirmingMoveBack(confirmingMoveBack, true)
    // Launched on the caller's scope so the click handler returns at once. With a remembered
    // composition scope the job is cancelled if the screen leaves composition.
    ReadyPress.EnableNow -> scope.launch { enableNow(controller) }
  }
}

private fun keepRunningClick(offer: KeepRunningOffer, answered: MutableState<Boolean?>) {
  // The answer is stored before the callback runs, so it stays true even if onKeepRunning throws.
  setKeepRunningAnswered(answered, true)
  offer.onKeepRunning()
}

@Composable private fun RowScope.primaryLabel(text: String) = Text(text, fontWeight = FontWeight.SemiBold)

@Composable private fun fieldLabel(label: String) = Text(label)
