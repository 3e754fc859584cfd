/*
 * Draws a chat's top bar in two rows. The first row opens the drawer, shows the project title and
 * a context chip. The second row holds the model picker and, unless the current model's type is
 * "image", an effort picker. All state is owned outside: the project and effort MutableStates,
 * plus AppState's drawer flag, current model and store.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.dorrebex.app.AppState
import top.dorrebex.app.ChatProject

/** Верх чата: бургер + плашка проекта + селектор моделей. */
@Composable
fun ChatHeader(
    app: AppState, t: SmertColors,
    project: MutableState<ChatProject?>,
    effort: MutableState<String>
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This only sets the drawer flag to true; closing the drawer is left to whoever reads
            // app.drawerOpen.
            IconButton(onClick = { app.drawerOpen.value = true }) { MenuIcon(t = t) }
            // With no project this shows the "new_chat" string. weight(1f) gives the title the
            // leftover width so ContextChip keeps its place, and long titles are cut to one
            // ellipsized line.
            Text(
                project.value?.title ?: L.t("new_chat"),
                Modifier.weight(1f),
                color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            ContextChip(app)
        }
        Spacer(Modifier.height(2.dp))
        // The 12dp start padding indents the pickers relative to the menu button above.
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // cur may be null. Then the combo shows "choose_model", the selected id is empty so no
            // option matches, and no CapsTags are drawn.
            val cur = app.currentModel()
            // Each option row gets Tiers with allowNone = false; picks go through app.pickModel,
            // which decides the next current model.
            SmertCombo(
                value = cur?.title ?: L.t("choose_model"),
                selected = cur?.id ?: "",
                options = app.visibleModels().map { ComboOption(it.id, it.title, it.desc) },
                onPick = { app.pickModel(it) },
                modifier = Modifier.weight(1f),
                leading = if (cur != null) { { CapsTags(cur) } } else null,
                itemLeading = { Tiers(app, it, allowNone = false) }
            )
            // «Высота рассуждений» не для моделей-изображений.
            if (cur?.type != "image") {
                Spacer(Modifier.width(8.dp))
                // Picking an effort level both updates the shared effort state and saves it
                // through app.store.effort. Its label and description keys are built from the
                // level name, with the description key ending in "_d".
                SmertCombo(
                    value = L.t("effort_${effort.value}"),
                    selected = effort.value,
                    options = EFFORT_LEVELS.map { ComboOption(it, L.t("effort_$it"), L.t("effort_${it}_d")) },
                    onPick = { effort.value = it; app.store.effort = it },
                    modifier = Modifier.width(128.dp)
                )
            }
        }
    }
}
