package top.dorrebex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.dorrebex.app.AppState
import top.dorrebex.app.ChatProject

// One row of the chat list: opens the chat on click, marks it for deletion on delete.
@Composable
internal fun LazyItemScope.ChatListPanelItem(
    list: List<ChatProject>,
    app: AppState,
    closeDrawer: () -> Unit,
    deleteId: MutableState<String?>,
    i: Int,
) {
    val p = list[i]
    // A row is highlighted when its id matches the current project id.
    val active = p.id == app.currentProjectId.value
    // Clicking opens the chat and then closes the drawer. Delete only records the id, so removal
    // happens elsewhere. `i` must index `list`.
    ChatCard(
        p,
        active,
        { app.openChat(p); closeDrawer() },
        { deleteId.value = p.id },
    )
}
