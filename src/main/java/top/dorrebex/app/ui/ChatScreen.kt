/*
 * Hosts the chat screen and all of its state, held in remember: a message list that mirrors the
 * open project, the sending flag, the image chosen for editing, the full-screen picture, the input
 * text, pending attachments, and error and status lines. One effect reloads the chat from the
 * store when the project id or chat version changes, except while a send is running. Another
 * effect keeps the newest message in view as it grows. Picked files go through attach into the
 * chat folder and the pending list, and the send button hands every piece of state to send. The
 * helpers here cover model icons, toasts, reading image bytes, saving to the gallery and size
 * labels.
 */
package top.dorrebex.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.dorrebex.app.Api
import top.dorrebex.app.AppState
import top.dorrebex.app.Attach
import top.dorrebex.app.ChatMsg
import top.dorrebex.app.ChatProject
import top.dorrebex.app.ModelInfo

/** Уровни раздумий — ключи effort_* в L и EFFORT_NUDGE. */
val EFFORT_LEVELS = listOf("off", "low", "medium", "high", "max")

@Composable
fun MenuIcon(t: SmertColors) {
    // The icon's description ("chats") is what screen readers announce for the menu button.
    Icon(SmertIcons.menu, L.t("chats"), Modifier.size(21.dp), tint = t.text)
}

/** Плашка выбранной модели в селекторе: её иконка (и значок картинки у моделей-изображений). */
@Composable
fun CapsTags(model: ModelInfo) {
    // The model icon always shows; the small picture badge appears only for models whose type is
    // "image".
    Row(verticalAlignment = Alignment.CenterVertically) {
        ModelIcon(model, 18.dp)
        if (model.type == "image") Icon(SmertIcons.image, null, Modifier.padding(start = 4.dp).size(13.dp), tint = LocalSmert.current.dim)
    }
}

/** Иконка модели у пункта селектора; allowNone — пункт без известной модели остаётся без иконки. */
@Composable
fun Tiers(app: AppState, option: ComboOption, allowNone: Boolean) {
    // The option is looked up by id among the loaded models. If it is not found, allowNone returns
    // without drawing anything; otherwise a ModelInfo is built from the option's value and title,
    // so an icon is still drawn. ChatHeader uses false.
    val m = app.models.value.find { it.id == option.value } ?: if (allowNone) return else ModelInfo(option.value, option.title)
    ModelIcon(m, 22.dp)
}

/**
 * A short toast. downloadImage switches to Dispatchers.Main before it calls this.
 */
fun toast(context: Context, text: String) { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }

/** Байты картинки: локальный файл или URL (как imgModel). */
internal suspend fun imageBytes(u: String): ByteArray =
    if (u.startsWith("http")) Api.download(u) else withContext(Dispatchers.IO) { File(u).readBytes() }

/** Сохраняет картинку (локальный файл или URL) в галерею. */
suspend fun downloadImage(app: AppState, url: String, context: Context) {
    // Any failure while fetching or saving counts as false, so the user always gets one of the two
    // toasts.
    val ok = runCatching {
        // The file name carries the current time in milliseconds, so two saves get different
        // names.
        app.store.saveImageToGallery(imageBytes(url), "dorrebex_${System.currentTimeMillis()}.png")
    }.getOrDefault(false)
    // The toast is shown on the main thread, because this function may be resumed on an IO thread.
    withContext(Dispatchers.Main) { toast(context, L.t(if (ok) "saved_gallery" else "save_failed")) }
}

/**
 * The KB value uses integer division and MB uses one decimal: 1500 gives "1 KB" and 2621440 gives
 * "2.5 MB". Locale.US keeps the decimal point a dot on every device.
 */
private fun sizeLabel(n: Int): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "${n / 1024} KB"
    else -> String.format(java.util.Locale.US, "%.1f MB", n / 1048576.0)
}

// Выбранный файл -> папка чата (без чата — создаём новый) -> список вложений.
private suspend fun attach(app: AppState, uri: Uri, context: Context, project: MutableState<ChatProject?>,
                           pending: SnapshotStateList<Attach>, err: MutableState<String>) {
    try {
        // Gives the file's bytes and display name. The whole file is held in memory.
        val (bytes, name) = app.store.readUri(uri)
        // Attaching before the first message creates a chat and opens it, so the file has a chat
        // folder to go to.
        val p = project.value ?: app.newChat().also { app.openChat(it); project.value = it }
        // Returns the stored file's path, which later reads and previews use.
        val path = app.store.storeAttachment(p.id, name, bytes)
        // An unknown type becomes an empty string. The file then counts as not an image, and send
        // falls back to the file-name check for text files.
        val mime = context.contentResolver.getType(uri) ?: ""
        // The new entry appears in the pending row under the list and is sent with the next
        // message.
        pending.add(Attach(name, sizeLabel(bytes.size), mime.startsWith("image/"), path, mime))
    } catch (e: Exception) {
        // Any error while reading or storing leaves the pending list unchanged and reports it both
        // in the error line and as a toast.
        err.value = L.t("attach_fail"); toast(context, L.t("attach_fail"))
    }
}

/** Экран чата: шапка, сообщения, статус/ошибка, поле ввода; поверх — картинка во весь экран. */
@Composable
fun ChatScreen(app: AppState) {
    val t = LocalSmert.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // A mirror of the open project's messages. During a send, SendRun writes into it directly.
    val messages = remember { mutableStateListOf<ChatMsg>() }
    val project = remember { mutableStateOf<ChatProject?>(null) }
    // Set by send for the whole request. It disables the send button and pauses the reload effect.
    val sending = remember { mutableStateOf(false) }
    // The picture message chosen for editing. draw reads it and clears it, and the chip below
    // cancels it.
    val editFrom = remember { mutableStateOf<ChatMsg?>(null) }
    // A path or URL shown full screen over everything; null hides the overlay.
    val fullImage = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val pendingAttaches = remember { mutableStateListOf<Attach>() }
    val err = remember { mutableStateOf("") }
    val statusLine = remember { mutableStateOf("") }
    // Starts from the stored level. ChatHeader updates both this state and the store together.
    val effort = remember { mutableStateOf(app.store.effort) }
    val listState = rememberLazyListState()

    // Перечитываем чат при смене проекта или его версии; во время отправки список ведёт send().
    LaunchedEffect(app.currentProjectId.value, app.chatVersion.value) {
        // While sending, the list is kept as it is, so a version bump from a commit does not
        // replace messages that are still streaming.
        if (sending.value) return@LaunchedEffect
        // With no current project id, the screen shows an empty new chat.
        val p = app.currentProjectId.value?.let { app.store.loadProject(it) }
        project.value = p
        messages.clear(); p?.let { messages.addAll(it.msgs) }
    }
    // Следим за самым новым сообщением (и за тем, как дописывается ответ).
    LaunchedEffect(messages.size, messages.lastOrNull()?.content?.length) {
        // Re-run on every change in message count or last-message length, so a streaming reply
        // stays in view. The large offset asks for the bottom of the last item rather than its
        // top.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex, 1_000_000)
    }
    // One picker for "photo" and "file": the mime type is given at launch.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { attach(app, uri, context, project, pendingAttaches, err) }
    }

    // The Box stacks its children, so the full-screen picture, added last, covers the chat column.
    Box(Modifier.fillMaxSize()) {
        // start = 8.dp: кнопка меню выходит из-под 32dp полосы свайпа ChatHost, которая лежит поверх.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(start = 8.dp)) {
            ChatHeader(app, t, project, effort)
            // weight(1f) gives the list all the height the header and input area leave free.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                // Items are addressed by index only, with no stable keys.
                items(messages.size) { i ->
                    Column(Modifier.fillMaxWidth()) {
                        // ChatScreenItem receives every piece of screen state, and its result is
                        // called with this item scope and the index.
                        ChatScreenItem(messages, app, this, project, scope, context, clipboard, sending, editFrom,
                            fullImage, input, pendingAttaches, err, statusLine)(this@items, i)
                    }
                }
            }
            // The status line and the error line take up space only when they have text.
            if (statusLine.value.isNotBlank()) Text(statusLine.value, color = t.dim, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
            if (err.value.isNotBlank()) Text(err.value, color = Color(0xFFE5484D), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
            // Tapping anywhere on the chip leaves edit mode; the next image prompt then draws a
            // new picture.
            if (editFrom.value != null) {
                Row(Modifier.padding(start = 12.dp, top = 4.dp).background(t.surface2, RoundedCornerShape(10.dp)).clickable { editFrom.value = null }
                    .padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(L.t("edit_chip"), color = t.text, fontSize = 12.5.sp)
                    Spacer(Modifier.width(6.dp))
                    Icon(SmertIcons.close, L.t("cancel"), Modifier.size(12.dp), tint = t.dim)
                }
            }
            // Iterates over a copy, so removing an entry through its close icon does not change
            // the list being walked.
            pendingAttaches.toList().forEach { a ->
                Row(Modifier.padding(start = 12.dp, top = 4.dp).background(t.surface, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${a.name} · ${a.sizeLabel}", color = t.text, fontSize = 12.5.sp)
                    Spacer(Modifier.width(6.dp))
                    // Only drops the entry from the pending list; the copy already stored in the
                    // chat folder is left in place.
                    Icon(SmertIcons.close, L.t("delete"), Modifier.size(14.dp).clickable { pendingAttaches.remove(a) }, tint = t.dim)
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons open the same picker; only the mime filter passed at launch
                // differs.
                IconButton(onClick = { picker.launch("image/*") }) { Icon(SmertIcons.image, L.t("photo"), Modifier.size(20.dp), tint = t.dim) }
                IconButton(onClick = { picker.launch("*/*") }) { Icon(SmertIcons.attach, L.t("file"), Modifier.size(20.dp), tint = t.dim) }
                // The first match wins: edit mode comes before an image model, and the plain
                // message hint is the fallback.
                val ph = when {
                    editFrom.value != null -> L.t("ph_edit")
                    app.currentModel()?.type == "image" -> L.t("ph_img")
                    else -> L.t("ph_msg")
                }
                BasicTextField(input.value, { input.value = it },
                    Modifier.weight(1f).background(t.surface, RoundedCornerShape(18.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                    textStyle = TextStyle(color = t.text, fontSize = 15.sp), cursorBrush = SolidColor(t.accent), maxLines = 6,
                    decorationBox = { inner -> Box { if (input.value.isEmpty()) Text(ph, color = t.dim, fontSize = 15.sp); inner() } })
                // Disabled while sending. send also returns at once if sending is already set.
                IconButton(enabled = !sending.value, onClick = {
                    send(messages, sending, app, project, input, pendingAttaches, scope, editFrom, err, statusLine)
                }) { Icon(SmertIcons.send, L.t("send"), Modifier.size(20.dp), tint = t.accent) }
            }
        }
        val full = fullImage.value
        if (full != null) {
            // A tap anywhere on the black backdrop closes the picture.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { fullImage.value = null }) {
                // Fit shows the whole picture without cropping, unlike the cropped thumbnails in
                // the list.
                AsyncImage(imgModel(full), L.t("picture"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    }
}
