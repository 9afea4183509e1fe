package com.calrolia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import javax.swing.JFrame
import kotlinx.coroutines.launch

// The older window of the desktop app (App, the pipe-mode banner, the remote-enable toasts and the native
// menu bar), moved here unchanged from Main.kt. main() opens the newer application body in
// ComposableSingletonsMainKt instead.

private fun runCalroliaApp() = application {
    // Width and height apply when the window leaves the maximized placement.
    val windowState = rememberWindowState(
        width = 1280.dp,
        height = 720.dp,
        placement = WindowPlacement.Maximized,
    )
    Window(
        onCloseRequest = ::exitApplication,
        title = "Calrolia",
        state = windowState,
    ) {
        // Install the native menu bar once on the AWT frame.
        LaunchedEffect(Unit) {
            // The cast only succeeds when the window is a JFrame. Otherwise nothing is installed
            // and only the log lines run.
            val existing = (window as? JFrame)?.jMenuBar
            println(
                "⟶ Native menu bar install attempt: " +
                    "window is Frame=${this@Window.window is JFrame}, " +
                    "existing jMenuBar present=${existing != null}",
            )
            // A null menu bar leaves whatever jMenuBar the frame already has.
            val menuBar = desktopMenuBar()
            (this@Window.window as? JFrame)?.let { awtFrame ->
                if (menuBar != null) awtFrame.jMenuBar = menuBar
                println("⟸ Native menu bar installed: title=${awtFrame.title}, jMenuBar=${awtFrame.jMenuBar}")
            }
        }

        val snackbarHostState = remember { SnackbarHostState() }
        // The first read of the lazy deps runs buildDeps during the first composition. Holding it
        // in a local makes every consumer below use the same instance.
        val currentDeps = deps

        CompositionLocalProvider(
            // Shared event bus, so all UI consumers see the same instance via LocalRemoteEventBus.current.
            LocalRemoteEventBus provides currentDeps.remoteEventBus,
        ) {
        // Falls back to the Material 3 default typography when the desktop fonts can't be loaded.
        val desktopTypography = rememberDesktopTypography()
        MaterialTheme(colorScheme = CalroliaColors, typography = desktopTypography ?: androidx.compose.material3.Typography()) {
            // The menu bar is installed on the AWT frame above, so none is passed to App.
            Box(modifier = Modifier.fillMaxSize()) {
                App(desktopDeps = currentDeps, isDesktop = true, menuBar = null)
                // Global pipe-mode status banner, overlaid over every screen so the
                // hub-unreachable state is surfaced app-wide.
                val transport by currentDeps.transport.state.collectAsState()
                val pipeStatus by currentDeps.remoteEnable.pipeStatus.collectAsState()
                // The retry coroutines are tied to this composition and are cancelled when it
                // leaves.
                val scope = androidx.compose.runtime.rememberCoroutineScope()
                PipeModeStatusBanner(
                    transport = transport,
                    pipeStatus = pipeStatus,
                    onRetry = { scope.launch { currentDeps.remoteEnable.retryReceiverConnect() } },
                    modifier = Modifier.align(androidx.compose.ui.Alignment.TopCenter),
                )
                // Toast overlaid near the bottom of the window, since there is no top-level Scaffold.
                androidx.compose.material3.SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter),
                )
            }
            // This shares the host state with the SnackbarHost in the Box, so its toasts appear at
            // the bottom centre.
            RemoteEnableToastHost(snackbarHostState = snackbarHostState)
        }
        } // closes outer CompositionLocalProvider
    }
}
