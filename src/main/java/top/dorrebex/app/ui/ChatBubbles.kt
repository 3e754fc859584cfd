/*
 * Draws the chat's message bubbles in Compose. MsgBubble lays out a text message from top to
 * bottom: the collapsible reasoning, the plan, the attachments, the markdown content, an ask
 * question with its options and a free-text answer, then a copy link. ImageBubble shows a
 * placeholder while a picture is drawn or edited, then the picture with edit and download actions.
 * Neither keeps chat state itself: taps are reported through the callbacks, and only UI state such
 * as the reasoning toggle and the typed answer is remembered inside the bubble. imgModel lets Coil
 * load both stored files and remote pictures.
 */
package top.dorrebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import top.dorrebex.app.ChatMsg

/** Для Coil: локальный путь — как File, иначе URL. */
internal fun imgModel(u: String): Any = if (u.startsWith("http")) u else File(u)

/** Сообщение: пользователь справа, модель (и всё прочее) слева. */
@Composable
fun MsgBubble(m: ChatMsg, isLast: Boolean, sending: Boolean, onCopy: () -> Unit, onAnswer: (String) -> Unit) {
    val t = LocalSmert.current
    // Only the "user" role is aligned to the end. Assistant, tool and summary messages, and any
    // other role, sit at the start.
    val user = m.role == "user"
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        val think = m.think
        if (!think.isNullOrBlank()) {
            // Collapsed by default. The flag is remembered by position in the composition, so it
            // lasts only while this bubble stays composed.
            var open by remember { mutableStateOf(false) }
            Text("${L.t("thinking")} ${if (open) "▴" else "▾"}", color = t.dim, fontSize = 12.5.sp,
                modifier = Modifier.clickable { open = !open }.padding(vertical = 4.dp))
            if (open) Text(think, color = t.dim, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        if (m.tasks.isNotEmpty()) {
            Text(L.t("plan"), color = t.dim, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            // Plan items are numbered from 1 in the order they are stored.
            m.tasks.forEachIndexed { i, s -> Text("${i + 1}. $s", color = t.text, fontSize = 13.5.sp) }
        }
        // Every attachment gets a name and size label. A thumbnail is added only for an image that
        // has a stored local file, and it is loaded from that file directly.
        m.attaches.forEach { a ->
            if (a.isImage && a.localPath.isNotBlank()) {
                AsyncImage(File(a.localPath), a.name, Modifier.padding(bottom = 4.dp).size(140.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
            Text("${a.name} · ${a.sizeLabel}", color = t.dim, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 4.dp).background(t.surface, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp))
        }
        // A blank content (for example a message that only asks a question) draws no bubble. User
        // bubbles use surface2 and the others use card.
        if (m.content.isNotBlank()) SmartMarkdownText(m.content, user, if (user) t.surface2 else t.card, 0.86f)
        val q = m.askQ
        if (q != null) {
            Text(q, color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(vertical = 6.dp))
            // Once an answer is recorded, the question shows only the chosen text, and the options
            // and custom field go away.
            val chosen = m.askChosen
            if (chosen != null) Text("✓ $chosen", color = t.accent, fontSize = 14.sp)
            else {
                // Options can't be tapped while a send is running, so one answer can't start a
                // second request.
                m.askOptions.forEach { o ->
                    Text(o, color = t.text, fontSize = 14.sp, modifier = Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
                        .border(1.dp, t.border, RoundedCornerShape(12.dp)).clickable(enabled = !sending) { onAnswer(o) }
                        .padding(horizontal = 14.dp, vertical = 9.dp))
                }
                // The typed answer lives only in this bubble. It is not cleared after sending, but
                // the field is gone once askChosen is set.
                var custom by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(custom, { custom = it }, Modifier.weight(1f).background(t.surface, RoundedCornerShape(12.dp)).padding(10.dp),
                        textStyle = TextStyle(color = t.text, fontSize = 14.sp), cursorBrush = SolidColor(t.accent),
                        decorationBox = { inner -> Box { if (custom.isEmpty()) Text(L.t("ask_custom"), color = t.dim, fontSize = 14.sp); inner() } })
                    // A blank entry is ignored and the text is trimmed before it is passed on. The
                    // text field stays editable while sending; only this button is disabled.
                    IconButton(onClick = { if (custom.isNotBlank()) onAnswer(custom.trim()) }, enabled = !sending) {
                        Icon(SmertIcons.send, L.t("ask_custom"), tint = t.accent, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
        // Копировать — только у готового ответа модели.
        if (!user && m.content.isNotBlank() && !(isLast && sending)) {
            // Earlier answers keep their copy link during a send; only the last message hides it
            // while it may still be streaming.
            Text(L.t("copy_answer"), color = t.dim, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCopy).padding(6.dp))
        }
    }
}

/** Картинка модели: пока рисуется — «drawing»/«editing», потом «edit» и «download». */
@Composable
fun ImageBubble(m: ChatMsg, loading: Boolean, onEdit: () -> Unit, onDownload: (String) -> Unit, onOpen: () -> Unit) {
    val t = LocalSmert.current
    val url = m.imageUrl
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // A missing URL shows the same placeholder as a running request. The label says whether
        // the picture is being edited or drawn.
        if (loading || url == null) {
            Box(Modifier.size(220.dp).clip(RoundedCornerShape(14.dp)).background(t.card), contentAlignment = Alignment.Center) {
                Text(L.t(if (m.imageIsEdit) "editing" else "drawing"), color = t.dim, fontSize = 13.sp)
            }
        } else {
            // The URL can be a remote address or a local path once the picture has been stored,
            // and imgModel picks the right Coil input. A tap hands the picture to onOpen.
            AsyncImage(imgModel(url), L.t("picture"), Modifier.size(240.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onOpen),
                contentScale = ContentScale.Crop)
            if (m.imageCaption.isNotBlank()) Text(m.imageCaption, color = t.dim, fontSize = 12.5.sp)
            Row {
                TextButton(onClick = onEdit) { Text(L.t("edit"), color = t.accent) }
                // The download callback gets the URL as it stands at this composition.
                TextButton(onClick = { onDownload(url) }) { Text(L.t("download"), color = t.accent) }
            }
        }
    }
}
