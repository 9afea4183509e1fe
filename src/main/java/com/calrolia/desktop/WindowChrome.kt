/*
 * Draws custom Compose chrome for undecorated desktop windows: a draggable title bar with
 * minimize, maximize/restore and close buttons, a bordered dialog frame, and the body of the
 * quit-confirmation dialog. CalroliaTitleBar and CalroliaDialogFrame both build a
 * WindowDraggableArea holding an Ink row, where a weighted spacer pushes CaptionButton instances
 * to the right edge. Each CaptionButton owns one MutableInteractionSource shared by hoverable and
 * clickable, so a single hover state drives both its background tint and its glyph color. The
 * glyphs are DrawScope helpers that take their geometry from the 10dp canvas size. Minimize and
 * maximize/restore write directly to the caller's WindowState, while closing and quitting are
 * handed back through callbacks.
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
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.calrolia.tv.designsystem.CalroliaColors

// Crimson & Ink chrome for the undecorated desktop window: a dark title band
// with its own minimize, maximize/restore and close buttons.

internal val Ink = Color(0xFF0A0B0D)
internal val Crimson = Color(0xFFC8102E)

/**
 * TitleTextDim is the same color as TitleText at alpha 0x99, about 60% opacity; it is used for
 * caption glyphs and dialog titles.
 */
private val TitleText = Color(0xFFEDEDED)
private val TitleTextDim = Color(0x99EDEDED)

/**
 * Shared by the title bar, the dialog title band and every caption button, so the buttons fill the
 * band's full height.
 */
private val TitleBarHeight = 36.dp

/**
 * CALROLIA wordmark in an Ink band. Dragging its background moves the window;
 * the window controls sit flush right.
 */
@Composable
fun WindowScope.CalroliaTitleBar(
    windowState: WindowState,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pressing and dragging anywhere in this area moves the window, which is why the wordmark and
    // spacer sit inside it.
    WindowDraggableArea(
        modifier = modifier
            .fillMaxWidth()
            .height(TitleBarHeight),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().background(Ink),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "CALROLIA",
                color = TitleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(start = 14.dp),
            )
            // The weighted spacer takes all remaining width, so the controls stay flush right at
            // any window width.
            Spacer(Modifier.weight(1f))
            WindowControls(windowState = windowState, onClose = onClose)
        }
    }
}

/**
 * Maximize and restore share one button, whose glyph and action both depend on whether the
 * placement is currently Floating.
 */
@Composable
private fun WindowControls(windowState: WindowState, onClose: () -> Unit) {
    Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // Minimizing only sets a flag on the caller's WindowState; the window reacts to that
        // state.
        CaptionButton(
            kind = CaptionKind.Minimize,
            onClick = { windowState.isMinimized = true },
        )
        // Placement is observable state read during composition, so the glyph switches when
        // placement changes, including changes made outside this button. Any non-Floating
        // placement, such as Fullscreen, shows Restore.
        CaptionButton(
            kind = if (windowState.placement == WindowPlacement.Floating) {
                CaptionKind.Maximize
            } else {
                CaptionKind.Restore
            },
            onClick = {
                windowState.placement =
                    if (windowState.placement == WindowPlacement.Floating) {
                        WindowPlacement.Maximized
                    } else {
                        // Placement is read again when the button is clicked. Floating becomes
                        // Maximized, and both Maximized and Fullscreen go back to Floating.
                        WindowPlacement.Floating
                    }
            },
        )
        // The close button only reports the click through onClose; the title bar never closes the
        // window itself.
        CaptionButton(
            kind = CaptionKind.Close,
            hoverTint = Crimson,
            onClick = onClose,
        )
    }
}

/**
 * A lone close button for fullscreen content, where the title bar is not
 * shown. The crimson background appears only while hovered.
 */
@Composable
fun FullscreenCloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // One remembered source feeds both hoverable and clickable, so the hover flag survives
    // recomposition and matches the pointer that clicks.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        modifier = modifier
            .size(width = 44.dp, height = TitleBarHeight)
            .hoverable(source)
            .background(if (hovered) Crimson else Color.Transparent)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(10.dp)) {
            // The glyph stays faint (alpha 0x30) until hovered, then turns white against the
            // crimson background.
            drawCloseGlyph(if (hovered) Color.White else Color(0x30EDEDED))
        }
    }
}

/**
 * Selects the glyph a CaptionButton draws. Only Close also changes its glyph color on hover.
 */
private enum class CaptionKind { Minimize, Maximize, Restore, Close }

/**
 * Caption button, 44dp wide and as tall as the title bar. Hovering tints the
 * background with [hoverTint]; [focusable] decides whether it can take focus.
 */
@Suppress("LongParameterList")
@Composable
private fun CaptionButton(
    kind: CaptionKind,
    onClick: () -> Unit,
    hoverTint: Color = Color(0x22FFFFFF),
    focusable: Boolean = true,
) {
    // Each button remembers its own source, so hovering one button never tints its neighbours.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = TitleBarHeight)
            .hoverable(source)
            .background(if (hovered) hoverTint else Color.Transparent)
            // Callers can keep the button out of the focus graph.
            .focusProperties { canFocus = focusable }
            .clickable(
                interactionSource = source,
                // No indication: the hover tint is the affordance.
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Only Close whitens its glyph on hover, for contrast on crimson. The other kinds keep the
        // dim title color over the faint white tint.
        val glyph = if (kind == CaptionKind.Close && hovered) Color.White else TitleTextDim
        Canvas(Modifier.size(10.dp)) {
            when (kind) {
                CaptionKind.Minimize -> drawMinimizeGlyph(glyph)
                CaptionKind.Maximize -> drawMaximizeGlyph(glyph)
                CaptionKind.Restore -> drawRestoreGlyph(glyph)
                CaptionKind.Close -> drawCloseGlyph(glyph)
            }
        }
    }
}

/**
 * Each glyph draws into the 10dp canvas that `size` reports, and stroke widths are converted from
 * dp so they scale with screen density.
 */
private fun DrawScope.drawMinimizeGlyph(color: Color) {
    // The line sits at mid-height: on a 10px canvas, y = 5 and the line spans x 0 to 10.
    val y = size.height / 2f
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = 1.2.dp.toPx(),
    )
}

/**
 * The outline covers the whole canvas; its stroke is slightly thicker than the restore glyph's two
 * squares.
 */
private fun DrawScope.drawMaximizeGlyph(color: Color) {
    drawRect(
        color = color,
        topLeft = Offset(0f, 0f),
        size = size,
        style = Stroke(width = 1.2.dp.toPx()),
    )
}

/**
 * Two overlapping squares are offset by a quarter of the width. On a 10px canvas, inset = 2.5 and
 * each square is 7.5 by 7.5: the back one starts at (2.5, 0) and the front one at (0, 2.5), so
 * both reach the canvas edge at 10.
 */
private fun DrawScope.drawRestoreGlyph(color: Color) {
    val w = 1.1.dp.toPx()
    val inset = size.width * 0.25f
    drawRect(
        color = color,
        topLeft = Offset(inset, 0f),
        size = Size(size.width - inset, size.height - inset),
        style = Stroke(width = w),
    )
    drawRect(
        color = color,
        topLeft = Offset(0f, inset),
        size = Size(size.width - inset, size.height - inset),
        style = Stroke(width = w),
    )
}

/**
 * Two diagonals from corner to corner form the X, with the thickest stroke of the four glyphs.
 */
private fun DrawScope.drawCloseGlyph(color: Color) {
    val w = 1.3.dp.toPx()
    drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = w)
    drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = w)
}

// ---------------------------------------------------------------------------
// Dialog frame: app-owned dialog windows draw a crimson-and-ink frame
// instead of the OS chrome.
// ---------------------------------------------------------------------------

/** Frame edge: a crimson stroke with an inset Ink ring. */
fun Modifier.calroliaWindowBorder(): Modifier =
    this.border(1.dp, Crimson).padding(1.dp).border(1.dp, Ink)

/** Default width of in-app dialogs. */
internal val CalroliaDialogWidth = 560.dp

/**
 * Undecorated Crimson & Ink dialog frame: Ink title band with a drag area and
 * a close button, then [content] drawn with onInk as the content color.
 */
@Composable
fun WindowScope.CalroliaDialogFrame(
    title: String,
    onClose: () -> Unit,
    width: Dp = CalroliaDialogWidth,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. Width comes first, so the 2dp frame lies inside the given
    // width, and the Ink background is applied after the frame's 1dp padding, so it never paints
    // over the crimson stroke.
    Column(
        modifier = Modifier.width(width).calroliaWindowBorder().background(Ink),
    ) {
        // Only the title band drags the window; the content below it receives pointer input
        // normally.
        WindowDraggableArea(
            modifier = Modifier.fillMaxWidth().height(TitleBarHeight),
        ) {
            Row(
                modifier = Modifier.fillMaxSize().background(Ink),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dialog title is smaller and dimmer than the main wordmark.
                Text(
                    text = title,
                    color = TitleTextDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    modifier = Modifier.padding(start = 14.dp),
                )
                // The spacer pushes the close button to the right edge.
                Spacer(Modifier.weight(1f))
                // Not a tab stop: the caption × is pointer-only.
                CaptionButton(
                    kind = CaptionKind.Close,
                    hoverTint = Crimson,
                    focusable = false,
                    onClick = onClose,
                )
            }
        }
        // Content draws in onInk rather than Material's default content color.
        CompositionLocalProvider(LocalContentColor provides CalroliaColors.onInk) { content() }
    }
}

/**
 * Body of the quit confirmation dialog. The headline depends on
 * [serverIsHere]; the paragraphs depend on [remoteIsOn].
 */
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun QuitWarningDialogContent(
    trayAvailable: Boolean,
    dontAskAgain: Boolean,
    onDontAskAgainChange: (Boolean) -> Unit,
    onQuit: () -> Unit,
    onKeepInTray: () -> Unit,
    onCancel: () -> Unit,
    serverIsHere: Boolean = true,
    remoteIsOn: Boolean = false,
) {
    // The body pads 24dp on all sides inside whatever container hosts it.
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
        // The color is set explicitly so the headline stays onInk even when this is shown outside
        // CalroliaDialogFrame's content color.
        Text(
            text = QuitDialogCopy.title(serverIsHere),
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The paragraph list comes from QuitDialogCopy, chosen by remoteIsOn alone; the headline
        // is chosen separately by serverIsHere.
        val paragraphs = QuitDialogCopy.paragraphs(remoteIsOn)
        // The first paragraph sits 12dp below the headline and later ones 8dp apart. An empty list
        // leaves only the headline before the checkbox row.
        paragraphs.forEachIndexed { index, paragraph ->
            Spacer(Modifier.height(if (index == 0) 12.dp else 8.dp))
            // Paragraphs after the first two are asides: same widget, dimmer ink.
            val closingAside = index >= 2
            Text(
                text = paragraph,
                color = if (closingAside) CalroliaColors.silverDim else CalroliaColors.onInk,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked state is hoisted: the box only shows dontAskAgain, so the caller must
            // store the value passed to onDontAskAgainChange or the box will not toggle.
            Checkbox(
                checked = dontAskAgain,
                onCheckedChange = onDontAskAgainChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = CalroliaColors.crimson,
                    uncheckedColor = CalroliaColors.silver,
                    checkmarkColor = CalroliaColors.onAccent,
                ),
            )
            // Clicking the label sends the negation of the current value, so it behaves the same
            // as clicking the box.
            Text(
                text = "Don't ask again",
                color = CalroliaColors.silver,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clickable { onDontAskAgainChange(!dontAskAgain) },
            )
        }
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Buttons read left to right: Cancel, then Keep in tray when trayAvailable, then Quit.
            TextButton(onClick = onCancel) { Text("Cancel") }
            if (trayAvailable) {
                // This spacer is inside the condition, so hiding the tray option leaves one 8dp
                // gap rather than two.
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onKeepInTray) {
                    Text("Keep in tray")
                }
            }
            Spacer(Modifier.width(8.dp))
            // Quit does not pass along the checkbox value; the caller reads the dontAskAgain state
            // it already holds.
            Button(
                onClick = onQuit,
                // Crimson container marks the destructive primary action.
                colors = ButtonDefaults.buttonColors(
                    containerColor = CalroliaColors.crimson,
                    contentColor = CalroliaColors.onAccent,
                ),
            ) { Text("Quit") }
        }
    }
}
