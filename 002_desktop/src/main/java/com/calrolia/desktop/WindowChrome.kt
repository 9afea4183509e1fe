/*
 * Draws the chrome for a desktop window whose OS title bar is hidden: a draggable title strip with
 * minimize, maximize-or-restore and close buttons, a close button for fullscreen, a layered border
 * modifier and the body of a quit warning dialog. Every caption button works the same way. It is a
 * fixed-size box that tracks hover through its own interaction source, fills with a tint while
 * hovered and paints a 10dp glyph with one of the DrawScope helpers. Minimize and maximize write
 * straight into the passed WindowState, while closing, quitting and tray choices go back to the
 * caller through callbacks.
 */
package com.calrolia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.calrolia.tv.designsystem.CalroliaColors

// The OS title bar is hidden, so Calrolia draws its own: ink ground, crimson for the window
// border and the destructive close affordances.
internal val Ink = Color(0xFF0A0B0D) // deep near-black
internal val Crimson = Color(0xFFC8102E) // the window border and the close hover

private val TitleText = Color(0xFFEDEDED)
private val TitleTextDim = Color(0x99EDEDED)
/**
 * Used as both the strip height and every caption button height, so the buttons fill the bar
 * vertically.
 */
private val TitleBarHeight = 36.dp

/** The custom title bar: a draggable strip with the caption buttons at the right. */
@Composable
fun WindowScope.CalroliaTitleBar(
    windowState: WindowState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A press and drag anywhere in this strip moves the window. WindowDraggableArea needs the
    // WindowScope receiver, which is why the title bar is an extension on WindowScope.
    WindowDraggableArea(modifier = modifier.fillMaxWidth().height(TitleBarHeight)) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Ink),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "CALROLIA",
                modifier = Modifier.padding(start = 14.dp),
                color = TitleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            // The weighted spacer takes all leftover width, so the controls stay at the right edge
            // at any window width.
            Spacer(Modifier.weight(1f))
            WindowControls(windowState = windowState, onClose = onClose)
        }
    }
}

/**
 * Lays out the buttons left to right as minimize, maximize-or-restore, then close.
 */
@Composable
private fun WindowControls(
    windowState: WindowState,
    onClose: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End,
    ) {
        CaptionButton(
            kind = CaptionKind.Minimize,
            onClick = { windowState.isMinimized = true },
        )
        // The icon and the action both branch on placement. Floating shows Maximize and switches
        // to Maximized. Any other placement, Fullscreen included, shows Restore and returns to
        // Floating, so from Fullscreen this button goes to Floating rather than Maximized.
        CaptionButton(
            kind = if (windowState.placement == WindowPlacement.Floating) {
                CaptionKind.Maximize
            } else {
                CaptionKind.Restore
            },
            onClick = {
                windowState.placement = if (windowState.placement == WindowPlacement.Floating) {
                    WindowPlacement.Maximized
                } else {
                    WindowPlacement.Floating
                }
            },
        )
        // Close passes Crimson as its hover fill instead of the default wash. CaptionButton also
        // paints the glyph white only for this kind.
        CaptionButton(
            kind = CaptionKind.Close,
            onClick = onClose,
            hoverTint = Crimson,
        )
    }
}

/**
 * The fullscreen player's way out: a close button for when the Calrolia title bar is hidden.
 * It turns crimson while hovered.
 */
@Composable
fun FullscreenCloseButton(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The source is remembered so hover tracking survives recomposition. The same source goes to
    // hoverable and clickable, so one interaction stream feeds the hovered state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = modifier
            .size(44.dp, TitleBarHeight)
            .hoverable(interactionSource = interaction)
            .background(if (hovered) Crimson else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(10.dp)) {
            // When not hovered, the glyph is drawn in a much fainter colour than the title bar
            // glyphs. It switches to white on hover against the crimson fill.
            drawCloseGlyph(if (hovered) Color.White else Color(0x30EDEDED))
        }
    }
}

/**
 * Maximize and Restore are separate kinds so that each draws its own glyph. WindowControls picks
 * between them from the current placement.
 */
private enum class CaptionKind { Minimize, Maximize, Restore, Close }

/**
 * Shared body of every title bar button. The caller supplies only the kind, the action and,
 * optionally, the hover fill.
 */
@Composable
private fun CaptionButton(
    kind: CaptionKind,
    onClick: () -> Unit,
    hoverTint: Color = Color(0x22FFFFFF),
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = TitleBarHeight)
            .hoverable(interactionSource = interaction)
            .background(if (hovered) hoverTint else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only Close turns white on hover. The other kinds keep the dim title colour whether
        // hovered or not.
        val glyphColor =
            if (kind == CaptionKind.Close && hovered) Color.White else TitleTextDim
        Canvas(Modifier.size(10.dp)) {
            when (kind) {
                CaptionKind.Minimize -> drawMinimizeGlyph(glyphColor)
                CaptionKind.Maximize -> drawMaximizeGlyph(glyphColor)
                CaptionKind.Restore -> drawRestoreGlyph(glyphColor)
                CaptionKind.Close -> drawCloseGlyph(glyphColor)
            }
        }
    }
}

private fun DrawScope.drawMinimizeGlyph(color: Color) {
    // A single horizontal line at mid-height across the 10dp canvas, for example 5dp down,
    // converted to pixels.
    val y = size.height / 2f
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.2.dp.toPx())
}

private fun DrawScope.drawMaximizeGlyph(color: Color) {
    // Outlines the full canvas, so the maximize glyph is a 10dp square.
    drawRect(
        color = color,
        topLeft = Offset.Zero,
        size = size,
        style = Stroke(width = 1.2.dp.toPx()),
    )
}

private fun DrawScope.drawRestoreGlyph(color: Color) {
    val w = 1.1.dp.toPx()
    // Restore draws two equal squares, each 75% of the canvas side. For a 10dp canvas, the inset
    // is 2.5dp: the back square spans x 2.5..10, y 0..7.5 and the front square spans x 0..7.5, y
    // 2.5..10. Both are stroked only, so their overlapping edges cross visibly.
    val inset = size.width * 0.25f
    drawRect(
        color = color,
        topLeft = Offset(inset, 0f),
        size = androidx.compose.ui.geometry.Size(size.width - inset, size.height - inset),
        style = Stroke(width = w),
    )
    drawRect(
        color = color,
        topLeft = Offset(0f, inset),
        size = androidx.compose.ui.geometry.Size(size.width - inset, size.height - inset),
        style = Stroke(width = w),
    )
}

private fun DrawScope.drawCloseGlyph(color: Color) {
    val w = 1.3.dp.toPx()
    // Two corner-to-corner diagonals form the X. The same helper serves both the caption close
    // button and FullscreenCloseButton.
    drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = w)
    drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = w)
}

/** The window frame: a 1dp crimson border, a 1dp inset, then a 1dp ink border. */
fun Modifier.calroliaWindowBorder(): Modifier = this
    .border(1.dp, Crimson)
    .padding(1.dp)
    .border(1.dp, Ink)

/**
 * The warning shown before quitting while this PC serves as the Calrolia server.
 * When `trayAvailable` is false the keep-in-tray choice is not offered.
 */
@Composable
fun QuitWarningDialogContent(
    trayAvailable: Boolean,
    dontAskAgain: Boolean,
    onDontAskAgainChange: (Boolean) -> Unit,
    onQuit: () -> Unit,
    onKeepInTray: () -> Unit,
    onCancel: () -> Unit,
) {
    // The dialog content fills its window inside 24dp padding. The weighted spacer further down
    // pushes the button row to the bottom edge.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "This PC is your Calrolia server",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Watching from away keeps working after you quit - the secure link stays up on its own.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "But while Calrolia is closed, nothing repairs that link if it drops, and anything " +
                "watched away from home will not merge back into your history. Both resume when " +
                "you open Calrolia again.",
            style = MaterialTheme.typography.bodyMedium,
            color = CalroliaColors.silverDim,
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked value is owned by the caller. The box reflects a change only after the
            // caller passes the new value back in as dontAskAgain.
            Checkbox(checked = dontAskAgain, onCheckedChange = onDontAskAgainChange)
            // Clicking the label toggles too, by reporting the negation of the current value, so
            // it behaves like the box itself.
            Text(
                "Don't ask again",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clickable { onDontAskAgainChange(!dontAskAgain) },
            )
        }
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) { Text("Not now") }
            // Without a tray, both the Keep in tray button and its leading spacer are left out, so
            // only a single 8dp gap separates Not now from Quit.
            if (trayAvailable) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onKeepInTray) { Text("Keep in tray") }
            }
            Spacer(Modifier.width(8.dp))
            // Quit is the only filled Button and sits at the far right, which marks it as the
            // primary action.
            Button(onClick = onQuit) { Text("Quit Calrolia") }
        }
    }
}
