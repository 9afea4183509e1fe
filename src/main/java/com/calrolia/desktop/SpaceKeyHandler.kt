package com.calrolia.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.calrolia.tv.player.AudioPlayerState
import com.calrolia.tv.player.MusicSpaceKey

/**
 * Space → music play/pause toggle, taken only when `MusicSpaceKey` says the
 * current screen lets the music bar have the key.
 */
class SpaceKeyHandler(
    private val current: Nav,
    private val musicState: State<AudioPlayerState?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Non-space keys, and space while music may not take it, return false so other handlers
        // can see them.
        if (event.key == Key.Spacebar &&
            MusicSpaceKey.consumes(spaceKeyState(current, musicState))
        ) {
            // Toggle on key-DOWN. Key-UP is swallowed without toggling.
            if (event.type == KeyEventType.KeyDown) {
                // With no music flow this does nothing, but the key is still consumed.
                deps.music?.flow?.togglePlayPause()
            }
            // Both down and up return true, so neither half of the press reaches other handlers.
            return true
        }
        return false
    }
}

/** Video and the comic reader use Space themselves, and so do the screens with text fields
 *  (Settings, household members, profiles, purchase import). */
private fun spaceKeyState(current: Nav, musicState: State<AudioPlayerState?>): MusicSpaceKey.SpaceKeyState =
    MusicSpaceKey.SpaceKeyState(
        screenUsesSpace = current is Nav.Player || current is Nav.Reader || current == Nav.Settings ||
            current == Nav.HouseholdMembers || current == Nav.Profiles || current == Nav.ImportPurchases,
        music = musicState.value,
    )
