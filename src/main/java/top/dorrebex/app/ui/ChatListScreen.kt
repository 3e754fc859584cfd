/*
 * Renders the contents of a slide-out chat panel: a header with the logo, the app name and a
 * settings button, a user and balance line, a new-chat button, and then a lazy list of chats or a
 * placeholder when there are none. The id of the chat waiting to be deleted lives in a remembered
 * state object that is handed to every list item. A non-null value there opens a confirmation
 * dialog. ChatCard draws one chat with its title, a time from fmtTime and a preview of the last
 * message.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.dorrebex.app.AppState
import top.dorrebex.app.ChatProject
import top.dorrebex.app.R
import top.dorrebex.app.Screen

/**
 * Both timestamps are formatted as yyyyMMdd in the default time zone to test for the same calendar
 * day. A time from today gives "HH:mm", for example "09:05". Any other day gives "dd.MM", for
 * example "03.03", so the same day and month in different years look identical.
 */
private fun fmtTime(ts: Long): String {
    val now = System.currentTimeMillis()
    val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
    val sameDay = sdf.format(Date(ts)) == sdf.format(Date(now))
    return SimpleDateFormat(if (sameDay) "HH:mm" else "dd.MM", Locale.US).format(Date(ts))
}

/**
 * Список чатов — содержимое выезжающей панели, без собственного Scaffold/TopAppBar.
 */
@Composable
fun ChatListPanel(app: AppState, closeDrawer: () -> Unit) {
    // The State object itself is kept, not just its value, so that ChatListPanelItem can set it.
    // deleteId reads and writes the same state, and null means no dialog is shown.
    val deleteState = remember { mutableStateOf<String?>(null) }
    var deleteId by deleteState
    val t = themeById(app.themeId.value)

    Surface(modifier = Modifier.fillMaxSize(), color = t.bg) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp)) {
            // Шапка: логотип, название, настройки в правом верхнем.
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_launcher_foreground),
                        contentDescription = "DorreBex",
                        modifier = Modifier.size(28.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text("DorreBex", color = t.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // The drawer is closed first, and then the app switches to the settings screen
                // through app.screen.
                IconButton(onClick = { closeDrawer(); app.screen.value = Screen.Settings }) {
                    ChatListPanelSettingsIcon(t)
                }
            }
            // Логин + баланс.
            val who = app.username.value
            val bal = app.balance.value
            val line = buildString {
                if (who.isNotBlank()) append(who)
                if (bal != null) {
                    if (isNotEmpty()) append("  ·  ")
                    append(if (bal == "\u221E") L.t("unlimited") else "${L.t("balance")}: $bal")
                }
            }
            // When both parts are empty, the text and its spacer are skipped, so the header sits
            // directly above the new-chat button.
            if (line.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(line, color = t.dim, fontSize = 12.5.sp)
            }

            Spacer(Modifier.height(18.dp))
            // The result of app.newChat() is passed straight to app.openChat, and the drawer
            // closes afterwards.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { app.openChat(app.newChat()); closeDrawer() },
                shape = RoundedCornerShape(14.dp),
                color = t.accent
            ) {
                Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(SmertIcons.plus, contentDescription = null, modifier = Modifier.size(16.dp), tint = t.accentText)
                    Spacer(Modifier.width(8.dp))
                    Text(L.t("new_chat"), color = t.accentText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(L.t("chats"), color = t.dim, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))

            // Chat ids serve as LazyColumn keys. Compose rejects duplicate keys, so ids must be
            // unique within this list.
            val items = app.projects.value
            if (items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(L.t("no_chats"), color = t.dim, fontSize = 14.sp)
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each item receives the whole list, its index and the shared delete state
                    // instead of a single chat.
                    items(items.size, key = { items[it].id }) { i -> ChatListPanelItem(items, app, closeDrawer, deleteState, i) }
                    // A trailing spacer leaves room under the last card.
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }

    // The id is copied into pid so the confirm lambda deletes a fixed chat even though deleteId is
    // cleared in the same click. Cancel and outside dismissal only clear the state.
    if (deleteId != null) {
        val pid = deleteId!!
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = { app.deleteChat(pid); deleteId = null }) { Text(L.t("delete")) }
            },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text(L.t("cancel")) } },
            title = { Text(L.t("delete_chat_q")) },
            text = { Text(L.t("delete_chat_body")) }
        )
    }
}

@Composable
internal fun ChatCard(p: ChatProject, active: Boolean, onClick: () -> Unit, onLong: () -> Unit) {
    // Colors come from the LocalSmert composition local, not from a parameter. Active chats use
    // surface2, and others use card.
    val t = LocalSmert.current
    Card(
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLong),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (active) t.surface2 else t.card)
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the leftover width and ellipsize, while the time
                // keeps its natural width.
                Text(p.title, color = t.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Text(fmtTime(p.updatedAt), color = t.dim, fontSize = 11.sp)
            }
            // With no messages, only the title row is drawn. A last message that has an imageUrl
            // and blank content shows an icon with the picture label. Any other message shows its
            // content cut to one line.
            val last = p.msgs.lastOrNull()
            if (last != null) {
                Spacer(Modifier.height(4.dp))
                if (last.imageUrl != null && last.content.isBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(SmertIcons.image, contentDescription = null, modifier = Modifier.size(12.dp), tint = t.dim)
                        Spacer(Modifier.width(5.dp))
                        Text(L.t("picture"), color = t.dim, fontSize = 13.sp)
                    }
                } else {
                    Text(last.content, color = t.dim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
