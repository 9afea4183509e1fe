package com.calrolia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.CoroutineScope

/**
 * The quit-warning dialog's body. It is the application body's own dialog content
 * (`lambda_1734067254_lambda_0_54_0_1` in [ComposableSingletonsMainKt]), which takes the same
 * arguments, so this only points at it.
 */
@Composable
internal fun ColumnScope.QuitWarningBody(
    application: ApplicationScope,
    appLifetimeScope: CoroutineScope,
    trayState: TrayState,
    serverIsHere: MutableState<Boolean>,
    remoteIsOn: MutableState<Boolean>,
    dontAskAgain: MutableState<Boolean>,
    showQuitWarning: MutableState<Boolean>,
    windowVisible: MutableState<Boolean>,
    explainedTray: MutableState<Boolean>,
) {
    val column = this
    with(ComposableSingletonsMainKt) {
        column.lambda_1734067254_lambda_0_54_0_1(
            application, appLifetimeScope, trayState, serverIsHere, remoteIsOn,
            dontAskAgain, showQuitWarning, windowVisible, explainedTray,
        )
    }
}
