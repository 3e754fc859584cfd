/*
 * Builds the settings screen from the shared AppState and its store. Each section reads current
 * values when composed and writes changes straight back through the store, AppState or L. Changing
 * the chats folder is a multi-step flow: without storage access, the chip opens the system
 * all-files-access page and sets waitingAccess. A lifecycle observer then launches the folder
 * picker on a later resume once access is granted. A picked tree is mapped to a path, both are
 * saved, and folderChanged refreshes the label and the project list. Section, Chip and SkillRow
 * are the shared row building blocks.
 */
package top.dorrebex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import top.dorrebex.app.Api
import top.dorrebex.app.AppState
import top.dorrebex.app.Screen

/** Настройки: аккаунт, баланс, тема, язык, скиллы, папка чатов, выход. */
@Composable
fun SettingsScreen(app: AppState) {
    val t = LocalSmert.current
    val context = LocalContext.current
    val store = app.store
    // This is held as state so the label redraws when folderChanged assigns it, since the store
    // itself is not observed here.
    var folder by remember { mutableStateOf(store.rootLabel()) }
    // Папка сменилась: перечитать чаты; открытый чат, которого там нет, сбрасывается.
    val folderChanged = {
        folder = store.rootLabel()
        app.refreshProjects()
        if (app.currentProject() == null) app.currentProjectId.value = app.projects.value.firstOrNull()?.id
    }
    // The launcher is registered during composition so both the storage chip and the resume
    // observer below can launch it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        // A cancelled picker gives null and changes nothing.
        if (uri != null) {
            // When the tree cannot be mapped to a path, the stored folder stays as it was and only
            // an error toast is shown.
            val path = store.treeUriToPath(uri)
            if (path == null) toast(context, L.t("storage_bad"))
            else { store.projectsPath = path; store.projectsTreeUri = uri.toString(); folderChanged() }
        }
    }
    // Set while the all-files access screen is open; the picker follows once access is granted.
    var waitingAccess by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets its own observer. The
    // returned ObserverDisposable is what DisposableEffect runs when the effect leaves
    // composition.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && waitingAccess && store.hasStorageAccess()) {
                // The flag is cleared before launching so the resume that follows returning from
                // the picker itself does not open it again. If access is still missing, the flag
                // stays set and the next resume checks again.
                waitingAccess = false
                picker.launch(null)
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Surface(color = t.card) {
            Row(Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Back only switches the screen value. Nothing is saved on leaving, because each
                // control saves as it changes.
                IconButton(onClick = { app.screen.value = Screen.Chat }) { BackIcon(t) }
                Text(L.t("settings"), color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Section("account") {
                Text("${L.t("username")}: ${app.username.value}", color = t.text, fontSize = 14.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The key is cut to one line with an ellipsis, while the copy chip puts the
                    // whole key on the clipboard.
                    Text("${L.t("key")}: ${store.apiKey}", Modifier.weight(1f), color = t.dim, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Chip(L.t("copy"), false) {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("key", store.apiKey))
                        toast(context, L.t("copied"))
                    }
                }
            }
            Section("balance") {
                val bal = app.balance.value
                // The else branch is bal ?: "…", so a null balance shows an ellipsis and the
                // marker value compared here shows the unlimited label.
                Text(if (bal == "\u221E") L.t("unlimited") else bal ?: "…", color = t.text, fontSize = 14.sp)
            }
            Section("theme") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each swatch is the theme's background with its accent dot; the chosen one is ringed.
                    THEMES.forEach { c ->
                        Box(Modifier.size(40.dp).clip(CircleShape).background(c.bg)
                            .border(BorderStroke(if (c.id == t.id) 3.dp else 1.dp, if (c.id == t.id) t.accent else t.border), CircleShape)
                            .clickable { app.setTheme(c.id) }.semantics { contentDescription = c.id },
                            contentAlignment = Alignment.Center) {
                            Box(Modifier.size(14.dp).clip(CircleShape).background(c.accent))
                        }
                    }
                }
            }
            Section("language") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The third field of each entry is unused. A tap writes the code to L.lang for
                    // the UI, to Api.lang and to store.lang, and the chip whose code equals L.lang
                    // is highlighted.
                    L.LANGS.forEach { (code, label, _) ->
                        Chip(label, L.lang.value == code) { L.lang.value = code; Api.lang = code; store.lang = code }
                    }
                }
            }
            Section("skills") {
                // Each row starts from the store value and writes every toggle back through its
                // setter.
                SkillRow("skill_search", store.skillSearch) { store.skillSearch = it }
                SkillRow("skill_files", store.skillFiles) { store.skillFiles = it }
                SkillRow("skill_compact", store.skillCompact) { store.skillCompact = it }
            }
            Section("storage") {
                Text(L.t("storage_note"), color = t.dim, fontSize = 12.5.sp)
                Text("${L.t("storage_folder")}: $folder", color = t.text, fontSize = 13.5.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(L.t("storage_change"), true) {
                        // With access already granted, the picker opens at once with no starting
                        // location.
                        if (store.hasStorageAccess()) picker.launch(null)
                        else {
                            // The flag is set before leaving for the settings page so the resume
                            // observer knows to open the picker on return.
                            waitingAccess = true
                            runCatching {
                                // The per-app page is tried first. If it cannot be started, the
                                // general all-files-access list is tried, and a failure there is
                                // ignored as well.
                                context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:${context.packageName}")))
                            }.onFailure {
                                runCatching { context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
                            }
                            // The toast is shown whichever page opened, even if neither did.
                            toast(context, L.t("storage_perm"))
                        }
                    }
                    Chip(L.t("storage_reset"), false) {
                        // Both stored values are cleared together. folderChanged then rereads the
                        // label and the projects and resets the open chat if it is not in the new
                        // list.
                        store.projectsPath = ""; store.projectsTreeUri = ""; folderChanged()
                    }
                    // The document id maps a path under primary storage to its external-storage
                    // document, so /storage/emulated/0/Docs/Chats becomes primary:Docs/Chats. A
                    // failure to start a viewer is swallowed with no message.
                    Chip(L.t("storage_open"), false) {
                        // The folder's document on primary storage, shown by the system's files app.
                        val docId = "primary:" + store.rootLabel().removePrefix("/storage/emulated/0").trimStart('/')
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(
                                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId),
                                DocumentsContract.Document.MIME_TYPE_DIR))
                        }
                    }
                }
            }
            Chip(L.t("logout"), false) { app.logout() }
        }
    }
}

/**
 * This titled card wraps every group. The title is looked up through L.t, so callers pass string
 * keys, not text.
 */
@Composable
private fun Section(key: String, content: @Composable ColumnScope.() -> Unit) {
    val t = LocalSmert.current
    Surface(color = t.card, shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, t.line)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(L.t(key), color = t.dim, fontSize = 12.sp)
            content()
        }
    }
}

/**
 * The same pill serves as a toggle and as a plain button. Callers pass selected true for the
 * active language or for the main storage action.
 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalSmert.current
    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) t.accent else t.surface)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp)) {
        Text(text, color = if (selected) t.accentText else t.text, fontSize = 13.sp)
    }
}

@Composable
private fun SkillRow(key: String, initial: Boolean, save: (Boolean) -> Unit) {
    val t = LocalSmert.current
    // initial is read only on first composition, after which the row keeps its own state. A store
    // change made elsewhere does not show until the row is recreated.
    var on by remember { mutableStateOf(initial) }
    // The whole row toggles, so the texts are a tap target too.
    Row(Modifier.toggleable(on, role = Role.Switch) { on = it; save(it) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(L.t(key), color = t.text, fontSize = 14.sp)
            // The description key is the key with a _d suffix, so skill_search uses
            // skill_search_d.
            Text(L.t("${key}_d"), color = t.dim, fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        // With no onCheckedChange, taps reach the row's toggleable, so each change is saved once.
        Switch(on, null)
    }
}
