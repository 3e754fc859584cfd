/*
 * Draws the back-navigation icon at 21 dp, tinted with the theme's dim color and labelled with
 * localized "back" text.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BackIcon(colors: SmertColors) {
    Icon(SmertIcons.back, contentDescription = L.t("back"), tint = colors.dim, modifier = Modifier.size(21.dp))
}
