package com.calrolia.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolia.tv.player.AudioPlayerState
import com.calrolia.tv.player.MusicSpaceKey

/** Space play/pauses music when [MusicSpaceKey] says the space key belongs to the player. Consume the
 *  space keyDown to fire the toggle once; consume keyUp too so nothing else reacts. */
internal class SpaceKeyHandler(
    private val current: Nav,
    private val musicState: State<AudioPlayerState>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.Spacebar) return false
        // When the player doesn't own space, return false so other handlers still receive the key.
        if (!MusicSpaceKey.consumes(spaceKeyState(current, musicState))) return false
        // KeyUp is consumed without toggling. With no music set up, keyDown is also consumed
        // without toggling.
        if (event.type == KeyEventType.KeyDown) deps.music?.flow?.togglePlayPause()
        return true
    }
}
