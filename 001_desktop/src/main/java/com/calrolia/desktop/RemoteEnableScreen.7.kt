package com.calrolia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.tv.designsystem.CalroliaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a failure message with a retry and a way out. pairingOnly defaults to false when the
 * caller omits it.
 */
@Composable
private fun FailedBody(
    message: String,
    scope: CoroutineScope,
    controller: RemoteEnableController,
    onClose: () -> Unit,
    pairingOnly: Boolean = false,
) {
    Note(message, CalroliaColors.crimsonBright)
    Spacer(20)
    // The retry is launched in the caller's scope instead of running inside the click handler, and
    // it is given the same pairingOnly flag this body was shown with.
    Primary("Try again") { scope.launch { startRetry(pairingOnly, controller) } }
    Spacer(8)
    TextButton(onClick = onClose) { Text("Use local playback instead") }
}

@Composable
private fun Primary(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled content keeps the enabled text colour, so only the darker container signals the
    // disabled state and the label stays readable.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = CalroliaColors.crimson,
            contentColor = CalroliaColors.onAccent,
            disabledContainerColor = CalroliaColors.crimsonDeep,
            disabledContentColor = CalroliaColors.onAccent,
        ),
    ) { Text(text, fontSize = 16.sp) }
}

@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType,
) {
    // singleLine keeps Enter from adding a line break. The keyboard type is only a hint and does
    // not restrict what can be typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CalroliaColors.onInk,
            unfocusedTextColor = CalroliaColors.onInk,
            cursorColor = CalroliaColors.crimson,
            focusedBorderColor = CalroliaColors.crimson,
            unfocusedBorderColor = CalroliaColors.outline,
            focusedLabelColor = CalroliaColors.crimson,
            unfocusedLabelColor = CalroliaColors.silverDim,
        ),
    )
}

@Composable
private fun Busy(message: String) {
    // Centres the spinner and its message on both axes of the column.
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = CalroliaColors.crimson)
        Spacer(16)
        Note(message, CalroliaColors.onSurfaceVar)
    }
}

@Composable
private fun Note(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp, textAlign = TextAlign.Center)
}
