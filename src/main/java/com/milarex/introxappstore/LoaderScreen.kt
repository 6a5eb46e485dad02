/*
 * Draws the store's single screen and its permission prompt as stateless Compose functions: the
 * caller passes in the status text, download fraction and flags, and gets clicks back through
 * callbacks. LoaderScreen shows the progress bar only while loading and disables its button for
 * that time. The button label switches between opening and installing Introx by the installed
 * flag. PermissionDialog only raises its two callbacks, so closing it is up to the caller, who
 * must stop composing it.
 */
package com.milarex.introxappstore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun LoaderScreen(
    statusMessage: String,
    downloadProgress: Float,
    isLoading: Boolean,
    isAppInstalled: Boolean,
    onActionClick: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(statusMessage, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            if (isLoading) {
                // The fraction is expected in 0f..1f; for example, 20,000 of 50,000 bytes gives
                // 0.4f, which fills two fifths of the bar.
                LinearProgressIndicator(progress = { downloadProgress }, modifier = Modifier.fillMaxWidth())
            }
            // The button is disabled while loading, so a second tap cannot start another run. One
            // callback serves both install and open, so the caller picks the action from its own
            // state.
            Button(onClick = onActionClick, enabled = !isLoading) {
                Text(if (isAppInstalled) "Open Introx" else "Install Introx")
            }
        }
    }
}

@Composable
fun PermissionDialog(onDismiss: () -> Unit, onSettings: () -> Unit) {
    // Tapping outside the dialog and tapping Cancel both call onDismiss, and the dialog stays on
    // screen until the caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Permission needed") },
        text = { Text("Installing Introx needs the permission to install unknown apps. Allow it in the settings.") },
        confirmButton = { TextButton(onClick = onSettings) { Text("Open settings") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
