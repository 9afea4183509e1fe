/*
 * Defines composable lambdas for the Plex migration detour, the server rescue card and the TMDB
 * logo, each reading the shared deps object except the logo. The migration lambda keeps one
 * MigrationController per deps value and points the detour's back action at it before showing
 * MigrateFromPlex.
 */
package com.calrolia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.dp
import com.calrolia.desktop.rescue.ServerRescueCard
import com.calrolia.tv.migrate.MigrateFromPlex
import com.calrolia.tv.migrate.MigrationController
import com.calrolia.tv.setup.MigrateDetourState

// Composable lambdas for the migrate screen, the server rescue card and the TMDB logo.
internal val migrateFromPlexContent: @Composable (MigrateDetourState, () -> Unit) -> Unit =
    { migrateState, onDone ->
        val controller = remember(deps) {
            // Keyed on deps, so the controller and its progress survive recomposition and are
            // rebuilt only when deps changes.
            MigrationController(deps.importConnectors, deps.importTarget)
        }
        // Back navigation on the detour is handled by the migration controller.
        migrateState.onBack = remember(controller) { controller::back }
        MigrateFromPlex(controller, onDone)
    }

/**
 * Passes deps.rescue and the caller's retry callback straight through and keeps no state of its
 * own.
 */
internal val serverRescueContent: @Composable (() -> Unit) -> Unit =
    { onRetry ->
        ServerRescueCard(deps.rescue, onRetry)
    }

internal val tmdbLogo: @Composable () -> Unit =
    {
        val logo =
            remember {
                // With no key, remember decodes the PNG once and reuses the same bitmap on every
                // recomposition.
                useResource("tmdb_primary_long_blue.png") { loadImageBitmap(it) }
            }
        Image(
            bitmap = logo,
            contentDescription = "TMDB",
            modifier = Modifier.height(18.dp),
        )
    }
