/*
 * Wraps the content in the default Material 3 theme, with no custom colours or typography.
 */
package com.milarex.introxappstore.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun IntroxappstoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
