package com.calrolia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.isTraySupported
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// The tray menu items and the quit warning dialog content.
object ComposableSingletonsMainKt {
  /**
   * Tray menu. Open shows the window again, and Quit goes straight to quitCalrolia without this
   * warning dialog.
   */
  @Composable
  private fun MenuScope.lambda_1734067254_lambda_0_52(applicationScope: ApplicationScope, windowVisible: MutableState<Boolean>) {
    Item(
      text = "Open Calrolia",
      onClick = {
          lambda_1734067254_lambda_0_14(windowVisible, true)
      }
    )
    Item(
      text = "Quit Calrolia",
      onClick = {
          lambda_1734067254_lambda_0_quitCalrolia(applicationScope)
      }
    )
  }

  /**
   * Passes each checkbox change into dontAskAgain so onQuit sees it.
   */
  private fun lambda_1734067254_lambda_0_54_0_1_0_0(dontAskAgain: MutableState<Boolean>, it: Boolean): Unit {
    lambda_1734067254_lambda_0_41(dontAskAgain, it)
  }

  /**
   * Closes the warning before hiding the window. Close-to-tray is saved as true here whether or
   * not dontAskAgain is checked.
   */
  private fun lambda_1734067254_lambda_0_54_0_1_2_0(appLifetimeScope: CoroutineScope, showQuitWarning: MutableState<Boolean>, trayState: TrayState, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>): Unit {
    lambda_1734067254_lambda_0_38(showQuitWarning, false)
    // Remember the choice in the background; a failed save is ignored.
    appLifetimeScope.launch {
      runCatching { deps.prefs.saveCloseToTray(true) }
    }
    lambda_1734067254_lambda_0_hideToTray(trayState, windowVisible, explainedTray)
  }

  @Composable
  private fun ColumnScope.lambda_1734067254_lambda_0_54_0_1(applicationScope: ApplicationScope, appLifetimeScope: CoroutineScope, trayState: TrayState, serverIsHere: MutableState<Boolean>, remoteIsOn: MutableState<Boolean>, dontAskAgain: MutableState<Boolean>, showQuitWarning: MutableState<Boolean>, windowVisible: MutableState<Boolean>, explainedTray: MutableState<Boolean>) {
    // These values are read during composition, so a change to any of the states recomposes the
    // dialog with fresh values.
    val traySupported: Boolean = isTraySupported
    val serverIsHere1: Boolean = lambda_1734067254_lambda_0_34(serverIsHere)
    val remoteIsOn1: Boolean = lambda_1734067254_lambda_0_31(remoteIsOn)
    val dontAskAgain1: Boolean = lambda_1734067254_lambda_0_40(dontAskAgain)
    // onQuit reads dontAskAgain again when clicked rather than using dontAskAgain1, so the
    // checkbox state at that moment decides whether false is saved.
    QuitWarningDialogContent(
      traySupported = traySupported,
      dontAskAgain = dontAskAgain1,
      serverIsHere = serverIsHere1,
      remoteIsOn = remoteIsOn1,
      onDontAskAgainChange = {
          lambda_1734067254_lambda_0_54_0_1_0_0(dontAskAgain, it)
      },
      onQuit = {
          // The app is about to exit, so the choice is saved before quitting.
          if (lambda_1734067254_lambda_0_40(dontAskAgain)) runBlocking {
              runCatching { deps.prefs.saveCloseToTray(false) }
          }
          lambda_1734067254_lambda_0_quitCalrolia(applicationScope)
      },
      onHideToTray = {
          lambda_1734067254_lambda_0_54_0_1_2_0(appLifetimeScope, showQuitWarning, trayState, windowVisible, explainedTray)
      },
      onDismiss = {
          lambda_1734067254_lambda_0_38(showQuitWarning, false)
      }
    )
  }

}
