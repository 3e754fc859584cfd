package top.dorrebex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Store(val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("smert", Context.MODE_PRIVATE)

    var apiKey: String; get() = prefs.getString("api_key", "") ?: ""; set(v) { prefs.edit().putString("api_key", v).apply() }
    var username: String; get() = prefs.getString("username", "") ?: ""; set(v) { prefs.edit().putString("username", v).apply() }
    var modelId: String; get() = prefs.getString("model_id", "") ?: ""; set(v) { prefs.edit().putString("model_id", v).apply() }
    var lang: String; get() = prefs.getString("lang", "ru") ?: "ru"; set(v) { prefs.edit().putString("lang", v).apply() }
    var theme: String; get() = prefs.getString("theme", "dark") ?: "dark"; set(v) { prefs.edit().putString("theme", v).apply() }
    var effort: String; get() = prefs.getString("effort", "off") ?: "off"; set(v) { prefs.edit().putString("effort", v).apply() }

    // Skills — persisted toggles.
    var skillSearch: Boolean; get() = prefs.getBoolean("skill_search", false); set(v) { prefs.edit().putBoolean("skill_search", v).apply() }
    var skillFiles: Boolean; get() = prefs.getBoolean("skill_files", true); set(v) { prefs.edit().putBoolean("skill_files", v).apply() }
    var skillCompact: Boolean; get() = prefs.getBoolean("skill_compact", true); set(v) { prefs.edit().putBoolean("skill_compact", v).apply() }

    // Folder where chat folders ("projects") live. Empty = built-in default
    // Android/data/<pkg>/files/projects. An absolute path ⇒ used as a real
    // filesystem folder when storage access is granted.
    var projectsPath: String; get() = prefs.getString("projects_path", "") ?: ""; set(v) { prefs.edit().putString("projects_path", v).apply() }
    // SAF tree URI the user picked with the folder picker.
    var projectsTreeUri: String; get() = prefs.getString("projects_tree_uri", "") ?: ""; set(v) { prefs.edit().putString("projects_tree_uri", v).apply() }

    /**
     * Each API level has its own form of broad storage access.
     */
    fun hasStorageAccess(): Boolean = when {
        Build.VERSION.SDK_INT >= 30 -> Environment.isExternalStorageManager()
        Build.VERSION.SDK_INT == 29 -> Environment.isExternalStorageLegacy()
        else -> ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Convert SAF tree URI -> a real filesystem path (only primary storage). */
    fun treeUriToPath(uri: Uri): String? {
        val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
        val parts = docId.split(":", limit = 2)
        // Tree URIs on any volume other than primary storage have no path mapping here.
        if (parts[0] != "primary") return null
        val rel = parts.getOrNull(1) ?: ""
        // Example: document id "primary:Documents/chats" gives
        // /storage/emulated/0/Documents/chats, and "primary:" gives the storage root itself.
        return "/storage/emulated/0" + if (rel.isEmpty()) "" else "/" + rel
    }

    /**
     * Only the credentials are cleared; model, language, theme and folder settings stay.
     */
    fun logout() { prefs.edit().remove("api_key").remove("username").apply() }

    private val defaultRoot: File
        get() = (ctx.getExternalFilesDir("projects") ?: File(ctx.filesDir, "projects")).apply { mkdirs() }

    /**
     * Root folder for chat folders: a manual absolute path with storage access,
     * else the built-in dir.
     */
    private val root: File
        get() {
            val p = projectsPath
            // A manual path is used only with storage access and only if it ends up a directory;
            // otherwise chats go to the built-in folder.
            if (p.isNotBlank() && hasStorageAccess()) {
                val f = File(p)
                runCatching { f.mkdirs() }
                if (f.isDirectory) return f
            }
            return defaultRoot
        }

    /** Human-readable label of where chat folders are stored. */
    fun rootLabel(): String =
        if (projectsPath.isBlank()) "Android/data/top.dorrebex.app/files/projects" else projectsPath

    /** Auto storage id: project1, project2, ... */
    fun nextProjectId(): String {
        val re = Regex("project(\\d+)")
        // Only names matching project<number> count. With project1 and project3 present this gives
        // project4; gaps are not reused, and an empty or unreadable root gives project1.
        val max = root.listFiles()?.mapNotNull { re.matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull() }?.maxOrNull() ?: 0
        return "project${max + 1}"
    }

    fun listProjects(): List<ChatProject> {
        return root.listFiles()?.filter { it.isDirectory }?.mapNotNull { dir ->
            runCatching { JSON.decodeFromString(ChatProject.serializer(), File(dir, "chat.json").readText()) }.getOrNull()
        }?.sortedByDescending { it.updatedAt } ?: emptyList()
    }

    fun loadProject(id: String): ChatProject? = runCatching {
        JSON.decodeFromString(ChatProject.serializer(), File(File(root, id), "chat.json").readText())
    }.getOrNull()

    fun saveProject(p: ChatProject) {
        // Stamped before encoding, so the saved file carries the time that listProjects sorts by.
        p.updatedAt = System.currentTimeMillis()
        val dir = File(root, p.id).apply { mkdirs() }
        File(dir, "chat.json").writeText(JSON.encodeToString(ChatProject.serializer(), p))
    }

    fun deleteProject(id: String) { File(root, id).deleteRecursively() }

    fun projectDir(id: String): File = File(root, id).apply { mkdirs() }

    // ---- Model tool I/O: agentic file read/write inside the open chat ----

    /** Resolve a relative path to a file strictly inside the chat folder
     *  (blocks ../ escapes and chat.json). Returns null if unsafe. */
    private fun safeRel(base: File, rel: String): File? {
        val clean = rel.trim().replace('\\', '/').trimStart('/')
        if (clean.isEmpty() || clean == "chat.json") return null
        // Textual screen of the relative path before any filesystem call: leading "..", an inner
        // "/../" segment and any colon are refused, along with an empty path and the chat's own
        // chat.json.
        if (clean.startsWith("..") || clean.contains("/../") || clean.contains(':')) return null
        val f = File(base, clean)
        return runCatching {
            val canon = f.canonicalPath
            // The separator is appended so a sibling folder sharing the prefix is refused: with
            // base /x/project1, /x/project10/a resolves outside "/x/project1/" and yields null.
            // A path that resolves to the chat's own chat.json (e.g. "./chat.json") is refused too.
            if (canon.startsWith(base.canonicalPath + File.separator) && canon != File(base, "chat.json").canonicalPath) f else null
        }.getOrNull()
    }

    fun writeProjectFile(id: String, rel: String, content: String): String {
        val base = projectDir(id)
        val f = safeRel(base, rel) ?: return "ошибка: недопустимый путь «$rel»"
        return runCatching {
            f.parentFile?.mkdirs()
            f.writeText(content)
            "ok: записано ${content.length} символов"
        }.getOrElse { "ошибка записи: ${it.message}" }
    }

    fun readProjectFile(id: String, rel: String): String {
        val base = projectDir(id)
        val f = safeRel(base, rel) ?: return "ошибка: недопустимый путь «$rel»"
        if (!f.exists() || !f.isFile) return "ошибка: файла «$rel» нет в папке чата"
        return runCatching {
            var t = f.readText()
            // Text is cut at 20,000 characters; the note reports the full original length.
            if (t.length > 20_000) t = t.take(20_000) + "\n…(обрезано, всего ${t.length} символов)"
            t
        }.getOrElse { "ошибка чтения: ${it.message}" }
    }

    fun listProjectFiles(id: String, rel: String = ""): String {
        val base = projectDir(id)
        // A blank path lists the whole chat folder, since safeRel rejects an empty path.
        val dir = if (rel.isBlank()) base else safeRel(base, rel)
            ?: return "ошибка: недопустимый путь «$rel»"
        if (!dir.exists()) return "ошибка: папки «$rel» нет"
        if (!dir.isDirectory) return "ошибка: «$rel» — не папка"
        val out = dir.walkTopDown()
            .filter { it.isFile && it.name != "chat.json" }
            .map { it.relativeTo(base).path.replace('\\', '/') + " (${it.length()} Б)" }
            .sorted().take(200).toList()
        return if (out.isEmpty()) "(папка пуста)" else out.joinToString("\n")
    }

    /** Save attached file bytes into the project folder (files/ subdir) and return the path. */
    @Throws(IOException::class)
    fun storeAttachment(projectId: String, name: String, bytes: ByteArray): String {
        val dir = File(File(root, projectId), "files").apply { mkdirs() }
        // Characters outside Latin, Cyrillic, digits, dot, underscore and hyphen become "_" and
        // the name is cut to 60 characters; the timestamp prefix keeps repeated uploads of one
        // name apart.
        val safe = name.replace(Regex("[^A-Za-zА-Яа-я0-9._-]"), "_").take(60)
        val f = File(dir, "${System.currentTimeMillis()}_$safe")
        f.writeBytes(bytes)
        return f.absolutePath
    }

    /**
     * Download every image referenced by remote URL in [p] into the project's
     * images/ folder, and rewrite msg.imageUrl to the local file path. Saves
     * the chat afterwards when something was localized.
     */
    suspend fun localizeImages(p: ChatProject) = withContext(Dispatchers.IO) {
        val imgDir = File(File(root, p.id), "images").apply { mkdirs() }
        var changed = false
        p.msgs.forEach { m ->
            val u = m.imageUrl ?: return@forEach
            // Messages already pointing at a local path are skipped, so repeated calls only fetch
            // what is still remote.
            if (!u.startsWith("http")) return@forEach
            // A failed download leaves that message's remote URL in place and moves on to the next
            // message.
            runCatching {
                // The name comes from the URL's hash, so the same URL always maps to the same
                // file; an existing non-empty file is reused instead of downloaded again.
                val f = File(imgDir, "img_${u.hashCode().let { if (it < 0) -it else it }}.png")
                if (!f.exists() || f.length() == 0L) f.writeBytes(Api.download(u))
                m.imageUrl = f.absolutePath
                changed = true
            }
        }
        if (changed) saveProject(p)
    }

    /** Save PNG bytes to the phone's Photos/Gallery (Pictures/DorreBex). */
    suspend fun saveImageToGallery(bytes: ByteArray, name: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DorreBex")
                }
                val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("no uri")
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("no stream")
            } else {
                // Below Android 10 the bytes go to the app's own "saved" folder, and a file with
                // the same name is overwritten.
                val dir = ctx.getExternalFilesDir("saved") ?: File(ctx.filesDir, "saved")
                dir.mkdirs()
                File(dir, name).writeBytes(bytes)
            }
            true
        }.getOrDefault(false)
    }

    // Copy a picked URI into bytes
    suspend fun readUri(uri: Uri): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("не прочитать файл")
        val name = runCatching {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
            }
        }.getOrNull() ?: "file"
        bytes to name
    }
}
