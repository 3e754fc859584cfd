/*
 * Draws the filled Material settings icon, 21dp square, with L.t("settings") as content
 * description and colors.dim as tint.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Settings icon shown in the chat list panel header.
@Composable
internal fun ChatListPanelSettingsIcon(colors: SmertColors) {
    // Positional arguments are image, description, modifier, tint.
    Icon(Icons.Filled.Settings, L.t("settings"), Modifier.size(21.dp), colors.dim)
}
