/*
 * Draws a subtitle picker panel from a nullable SubtitleSearchUi state and reports the user's
 * choice through two callbacks. The public composable switches on the state's variant. Searching
 * and Fetching show a fixed status line, Said shows a server message followed by a Close row, and
 * Results shows a scrolling list of option rows followed by a Close row. A clicked option goes to
 * onPick and Close goes to onDismiss. The font is looked up once per composition and passed down,
 * and every piece of text goes through StyledText.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.home.calroliaFontFamily
import com.calrolia.tv.player.SubtitleOption

/**
 * The subtitle picker: a panel of the options the server found, a
 * working line while the server does its work, and one sentence when
 * nothing came.
 *
 * Gated on [state]: returns nothing while it is null.
 */
@Composable
fun SubtitleSearchOverlay(
    state: SubtitleSearchUi?,
    onPick: (SubtitleOption) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null state means the picker is hidden, so this early return emits nothing and the caller
    // can keep the call in place whatever the state.
    if (state == null) return
    val font = calroliaFontFamily()
    Column(
        modifier = modifier
            .width(520.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF0141414)) // dark, slightly translucent panel
            // The overlay's clicks must not fall through to whatever is
            // behind it.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // This loop runs for as long as the modifier stays attached. It consumes each
                    // change on the default main pass, which reaches children before this parent,
                    // so the rows' own click handlers still fire first.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
            .padding(vertical = 12.dp),
    ) {
        StyledText(
            text = "Subtitles",
            color = Color(0xFFB0B0B0),
            font = font,
            size = 15.sp,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
        // Searching and Fetching get only a status line and no Close row, so the panel offers no
        // way to dismiss itself in those two phases.
        when (state) {
            is SubtitleSearchUi.Searching -> Line(
                "Asking your server to look...",
                font,
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            is SubtitleSearchUi.Fetching -> Line(
                "Your server is fetching it...",
                font,
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            is SubtitleSearchUi.Said -> {
                // A good message is tinted green. Any other message keeps the same light grey that
                // Line uses by default.
                Line(
                    state.text,
                    font,
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = if (state.good) Color(0xFF9FD69F) else Color(0xFFE0E0E0),
                )
                Spacer(Modifier.height(4.dp))
                CloseRow(font, onDismiss)
            }
            is SubtitleSearchUi.Results -> {
                // The list is capped at 320dp and scrolls inside that height, so the Close row
                // below stays on screen however many options arrive.
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each row's click lambda captures its own option, so onPick receives the row
                    // that was clicked.
                    state.options.forEach { option ->
                        OptionRow(option, font) { onPick(option) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                CloseRow(font, onDismiss)
            }
        }
    }
}

@Composable
private fun OptionRow(option: SubtitleOption, font: FontFamily, onClick: () -> Unit) {
    // Despite its name, this flag turns true only when the row is clicked, so the tint marks a
    // clicked row rather than a pointer hover.
    var hovered by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // The background comes before the padding in the chain, so the tint fills the whole row,
    // padding included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null) {
                hovered = true
                onClick()
            }
            .background(if (hovered) Color.White.copy(alpha = 0.1f) else Color.Transparent)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        StyledText(option.label(), Color.White, font, 17.sp)
        // When detail is null, the row skips both the spacer and the grey second line and stays a
        // single line.
        option.detail()?.let {
            Spacer(Modifier.height(2.dp))
            StyledText(it, Color(0xFF9A9A9A), font, 13.sp)
        }
    }
}

@Composable
private fun Line(
    text: String,
    font: FontFamily,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFFE0E0E0),
) {
    // Line fixes the size at 16sp and lets callers change only the colour and the modifier.
    StyledText(text, color, font, 16.sp, modifier)
}

@Composable
private fun CloseRow(font: FontFamily, onClick: () -> Unit) {
    // The whole row is clickable at full width, so a click anywhere across the panel's width
    // dismisses it, not only on the word.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 10.dp),
    ) {
        StyledText("Close", Color(0xFFB0B0B0), font, 16.sp)
    }
}

/**
 * Every text in the panel comes through here. A null fontWeight leaves Text's default weight in
 * place.
 */
@Composable
private fun StyledText(
    text: String,
    color: Color,
    font: FontFamily,
    size: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
) = Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = size,
    fontWeight = fontWeight,
    fontFamily = font,
)
