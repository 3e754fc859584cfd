/*
 * Turns a chat's key quota and stored messages into two Compose views: a small toolbar chip and a
 * full context screen. quotaLabel reduces KeyInfo and a balance string to one short label, which
 * ContextChip shows and which opens the context screen on tap. ContextScreen loads the current
 * project's messages from app.store and drops empty ones. It lists them under a details card, with
 * a header that returns to the chat or refreshes the quota by hand. QuotaRow lays out one label
 * and value pair.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.dorrebex.app.AppState
import top.dorrebex.app.KeyInfo
import top.dorrebex.app.Screen

/**
 * Контекст (просмотр чата) и ContextChip — плашка уровня квоты в тулбаре
 * чата. Токены в UI не показываются — только %/∞ (или баланс).
 */

// Подпись квоты: ∞ для безлимита, % остатка при известном лимите, иначе — баланс
internal fun quotaLabel(info: KeyInfo?, balance: String?): String {
    // With no key info the balance string is shown, or an ellipsis while the balance is also null.
    if (info == null) return balance ?: "…"
    if (info.type == "unlimited") return "∞"
    val limit = info.token_limit ?: 0L
    // A missing, zero or negative limit falls back the same way, so the division below never
    // divides by zero.
    if (limit <= 0L) return balance ?: "…"
    // Multiplying before dividing keeps integer precision: remaining 250 of limit 1000 gives 25000
    // / 1000 = "25%". 999 of 1000 gives 99% because the division truncates, and a null remaining
    // counts as 0 and yields "0%".
    return "${100 * (info.remaining ?: 0L) / limit}%"
}

/**
 * Chip that shows quotaLabel's text in the accent color and, when tapped, switches app.screen to
 * Screen.Context.
 */
@Composable
fun ContextChip(app: AppState) {
    val t = LocalSmert.current
    // показываем бюджет ключа, если он определён, иначе — общий баланс
    val text = quotaLabel(app.keyInfo.value, app.balance.value)
    Box(Modifier
        .clip(RoundedCornerShape(10.dp))
        .clickable { app.screen.value = Screen.Context }
        .padding(horizontal = 10.dp, vertical = 6.dp)
    ) { Text(text, color = t.accent, fontSize = 13.5.sp, fontWeight = FontWeight.Medium) }
}

// ────── Контекст — просмотр содержимого текущего чата ──────

@Composable
fun ContextScreen(app: AppState) {
    val t = LocalSmert.current
    // Scope for the refresh button; it belongs to this composable, so a refresh still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ContextScreenRefreshBalance(app) }
    val ki = app.keyInfo.value

    // реальное содержимое текущего чата
    // Keying on chatVersion reloads messages when the same chat changes, not only when switching
    // chats.
    val msgs = remember(app.currentProjectId.value, app.chatVersion.value) {
        // No selected project, or a project the store returns null for, gives an empty list and so
        // the empty-state card below.
        app.currentProjectId.value?.let { app.store.loadProject(it)?.msgs } ?: emptyList()
    }
    // A message is kept if it has non-blank text or an image, so an image-only message still
    // shows.
    val visible = msgs.filter { !(it.content.isBlank() && it.imageUrl == null) }
    // Only the exact roles "user" and "assistant" are counted; a message with any other role stays
    // in the list but adds to neither count.
    val userCnt = visible.count { it.role == "user" }
    val modelCnt = visible.count { it.role == "assistant" }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Surface(color = t.card) {
            Row(Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Back sets the screen to Screen.Chat.
                IconButton(onClick = { app.screen.value = Screen.Chat }) {
                    BackIcon(t)
                }
                Text(L.t("ctx_title"), color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f))
                // ← кнопка обновления данных о квоте
                Row(Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable { scope.launch { app.refreshBalance() } }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(SmertIcons.refresh, L.t("ctx_refresh"),
                        tint = t.accent, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(L.t("ctx_refresh"), color = t.accent, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        // The first item is always the details card; after it comes either a single empty-state
        // card or one card per visible message.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Surface(color = t.card, shape = RoundedCornerShape(14.dp)) {
                    ContextScreenDetails(ki, app, t, visible, userCnt, modelCnt)
                }
            }
            if (visible.isEmpty()) {
                item {
                    Surface(color = t.card, shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, t.line)) {
                        Text(L.t("ctx_empty"), color = t.dim, fontSize = 13.sp,
                            modifier = Modifier.padding(30.dp))
                    }
                }
            } else {
                items(visible.size) { i ->
                    val m = visible[i]
                    Surface(color = t.card, shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, t.line)) {
                        Column(Modifier.padding(14.dp).fillMaxWidth()) {
                            // Any role other than "user" gets the model label, and the row below
                            // aligns it to the start.
                            Text(if (m.role == "user") L.t("ctx_you") else L.t("ctx_model"),
                                color = t.dim, fontSize = 11.5.sp)
                            Spacer(Modifier.height(6.dp))
                            // Асимметричность: пузырь пользователя — справа, модели — слева
                            Row(Modifier.fillMaxWidth(),
                                horizontalArrangement = if (m.role == "user") Arrangement.End else Arrangement.Start) {
                                SmartMarkdownText(m.content, m.role == "user", t.bg, maxWidth = 0.82f)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The label takes all leftover width through weight(1f), which pushes the value to the row's end.
 */
@Composable internal fun QuotaRow(label: String, value: String, t: SmertColors) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = t.dim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
