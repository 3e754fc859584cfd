/*
 * Renders a themed single-select dropdown: a clickable row shows the caller's value text, and
 * tapping it opens a menu listing every option. Picking an option passes its value to onPick and
 * closes the menu. The open flag lives only in this composable and drives the border colour, the
 * caret rotation and the menu's visibility. The option whose value equals selected gets a check
 * mark, and compact shrinks the padding and the font size.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Single-select dropdown. */
@Composable
fun SmertCombo(
    value: String, selected: String, options: List<ComboOption>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier, label: String? = null, compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    itemLeading: (@Composable (ComboOption) -> Unit)? = null,
) {
    val t = LocalSmert.current
    // Set true by a row click and false by dismiss or pick; it is remembered across recompositions
    // but resets when this composable leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        if (label != null) { Text(label, color = t.dim, fontSize = 12.sp); Spacer(Modifier.height(5.dp)) }
        // Wrapping the row and the menu in one Box anchors the DropdownMenu to the row.
        Box {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(t.surface)
                .border(1.dp, if (open) t.accent else t.border, RoundedCornerShape(10.dp))
                .clickable { open = true }
                .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = if (compact) 7.dp else 11.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (leading != null) { leading(); Spacer(Modifier.width(8.dp)) }
                // The text comes from value, not from the options, so the caller must keep it
                // consistent with selected; weight(1f) takes the free width so the caret stays at
                // the end.
                Text(value, color = t.text, fontSize = if (compact) 12.5.sp else 14.sp, softWrap = false,
                    overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                // Turns the caret 180 degrees while the menu is open.
                Icon(SmertIcons.caretDown, null, Modifier.size(11.dp).graphicsLayer { rotationZ = if (open) 180f else 0f }, tint = t.dim)
            }
            // Dismissing by tapping outside or pressing back closes the menu without calling
            // onPick.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(t.surface2)) {
                // Each item calls onPick with its value even if it is already selected, then
                // closes the menu.
                options.forEach { o ->
                    DropdownMenuItem(
                        text = { Row(verticalAlignment = Alignment.CenterVertically) {
                            if (itemLeading != null) { itemLeading(o); Spacer(Modifier.width(10.dp)) }
                            Column(Modifier.weight(1f)) {
                                Text(o.title, color = t.text, fontSize = 14.sp)
                                // The description line is skipped when desc is blank.
                                if (o.desc.isNotBlank()) Text(o.desc, color = t.dim, fontSize = 11.sp)
                            }
                            // Matches by value equality, so several options sharing the selected
                            // value are all checked, and none is checked if nothing matches.
                            if (o.value == selected) { Spacer(Modifier.width(10.dp)); Icon(SmertIcons.check, null, Modifier.size(15.dp), tint = t.accent) }
                        } },
                        onClick = { onPick(o.value); open = false },
                    )
                }
            }
        }
    }
}
