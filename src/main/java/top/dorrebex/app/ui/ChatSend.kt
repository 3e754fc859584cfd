package top.dorrebex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.dorrebex.app.ASK_PROMPT
import top.dorrebex.app.Api
import top.dorrebex.app.AppState
import top.dorrebex.app.Attach
import top.dorrebex.app.COMPACT_PROMPT
import top.dorrebex.app.ChatMsg
import top.dorrebex.app.ChatMsgDto
import top.dorrebex.app.ChatProject
import top.dorrebex.app.EFFORT_NUDGE
import top.dorrebex.app.FILE_PROMPT
import top.dorrebex.app.FINAL_PROMPT
import top.dorrebex.app.ModelInfo
import top.dorrebex.app.SEARCH_PROMPT
import top.dorrebex.app.THINK_PROMPT
import top.dorrebex.app.humanError

// Rounds of skill blocks one send may run; compaction starts past either limit and keeps the tail.
private const val MAX_ROUNDS = 5
private const val COMPACT_MSGS = 20
private const val COMPACT_CHARS = 12_000
private const val KEEP_TAIL = 4

private val ASK_RE = Regex("```ask[ \\t]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
private val TASKS_RE = Regex("```tasks[ \\t]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
private val TOOL_RE = Regex("```smert:(search|fetch|list|read|write)([^\\n]*)\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
private val NUM_RE = Regex("^(\\d+[.)]|[-*•])\\s*")
private val TEXT_NAME = Regex("\\.(txt|md|json|csv|xml|html?|ya?ml|log|ini|conf|kt|java|py|js|ts|c|cpp|h|sh|sql)$", RegexOption.IGNORE_CASE)

/**
 * Отправка: текст из input и вложения из pendingAttaches уходят модели текущего выбора,
 * ответ стримится в messages, чат сохраняется после каждого шага.
 */
internal fun send(
    messages: SnapshotStateList<ChatMsg>, sending: MutableState<Boolean>, app: AppState,
    project: MutableState<ChatProject?>, input: MutableState<String>, pendingAttaches: SnapshotStateList<Attach>,
    scope: CoroutineScope, editFrom: MutableState<ChatMsg?>, err: MutableState<String>, statusLine: MutableState<String>,
) {
    if (sending.value) return
    val text = input.value.trim()
    val atts = pendingAttaches.toList()
    val model = app.currentModel() ?: run { err.value = L.t("err_models"); return }
    val isImage = model.type == "image"
    if (isImage && text.isBlank()) { err.value = L.t("err_describe"); return }
    if (text.isBlank() && atts.isEmpty()) return
    err.value = ""
    input.value = ""; pendingAttaches.clear()
    val p = project.value ?: app.newChat().also { project.value = it }
    if (p.title == "Новый чат") p.title = text.ifBlank { atts.first().name }.replace('\n', ' ').take(40)
    p.modelId = model.id
    val run = SendRun(messages, app, p, scope, statusLine)
    sending.value = true
    scope.launch {
        try {
            if (isImage) run.draw(model, text, atts, editFrom) else run.talk(model, ChatMsg("user", text, attaches = atts))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            err.value = humanError(e)
        } finally {
            // A placeholder that got nothing is dropped, so a failed request leaves no empty bubble.
            val last = p.msgs.lastOrNull()
            if (last != null && last.role == "assistant" && last.content.isBlank() && last.think == null && last.imageUrl == null) {
                p.msgs.removeAt(p.msgs.lastIndex); run.sync()
            }
            run.commit()
            statusLine.value = ""
            sending.value = false
        }
    }
}

/** Записывает выбранный вариант в askChosen вопроса и отправляет его следующим сообщением. */
internal fun answerAsk(
    messages: SnapshotStateList<ChatMsg>, sending: MutableState<Boolean>, app: AppState,
    project: MutableState<ChatProject?>, input: MutableState<String>, pendingAttaches: SnapshotStateList<Attach>,
    scope: CoroutineScope, editFrom: MutableState<ChatMsg?>, err: MutableState<String>, statusLine: MutableState<String>,
    index: Int, ans: String,
) {
    if (sending.value || index !in messages.indices) return
    val m = messages[index].copy(askChosen = ans)
    messages[index] = m
    project.value?.let { p -> if (index < p.msgs.size) p.msgs[index] = m; app.store.saveProject(p) }
    input.value = ans
    send(messages, sending, app, project, input, pendingAttaches, scope, editFrom, err, statusLine)
}

/**
 * One send: p.msgs is the truth, messages mirrors it while the chat stays open
 * (a reload of the screen in between is healed by a full resync).
 */
private class SendRun(
    val messages: SnapshotStateList<ChatMsg>, val app: AppState, val p: ChatProject,
    val scope: CoroutineScope, val statusLine: MutableState<String>,
) {
    private val store = app.store
    private val key = store.apiKey
    private val shown get() = app.currentProjectId.value == p.id

    fun sync() { if (shown) { messages.clear(); messages.addAll(p.msgs) } }

    fun add(m: ChatMsg): Int {
        p.msgs.add(m)
        if (shown) { if (messages.size == p.msgs.size - 1) messages.add(m) else sync() }
        return p.msgs.lastIndex
    }

    fun set(i: Int, m: ChatMsg) {
        p.msgs[i] = m
        if (shown) { if (messages.size == p.msgs.size) messages[i] = m else sync() }
    }

    fun commit() { store.saveProject(p); app.chatVersion.value++; app.refreshProjects() }

    /** Streams one completion; each piece goes to [show] on the main thread, until the reply is done. */
    private suspend fun stream(model: ModelInfo, req: List<ChatMsgDto>, show: (String) -> Unit): String {
        val sb = StringBuilder()
        var done = false
        val full = Api.chat(key, model.id, req) { d ->
            val s = sb.append(d).toString()
            scope.launch { if (!done) show(s) }
        }
        done = true
        return full
    }

    suspend fun talk(model: ModelInfo, user: ChatMsg) {
        add(user)
        commit()
        if (store.skillCompact) compact(model)
        val sys = listOfNotNull(ASK_PROMPT, SEARCH_PROMPT.takeIf { store.skillSearch }, FILE_PROMPT.takeIf { store.skillFiles })
            .map { ChatMsgDto("system", it) }
        val effort = store.effort
        for (round in 0..MAX_ROUNDS) {
            val hist = history(p.msgs)
            val i = add(ChatMsg("assistant", ""))
            var think: String? = null
            if (effort != "off" && round == 0) {
                statusLine.value = L.t("st_think")
                val nudge = EFFORT_NUDGE[effort]?.let { "\n$it" } ?: ""
                val raw = stream(model, hist + ChatMsgDto("system", THINK_PROMPT + nudge)) { s -> set(i, p.msgs[i].copy(think = s)) }
                val tasks = TASKS_RE.findAll(raw).lastOrNull()
                think = (if (tasks != null) raw.removeRange(tasks.range) else raw).trim()
                val items = tasks?.groupValues?.get(1)?.lines()?.map { it.trim().replace(NUM_RE, "") }?.filter { it.isNotBlank() }
                set(i, p.msgs[i].copy(think = think, tasks = items ?: emptyList()))
                statusLine.value = ""
            }
            val req = sys + hist + (if (think != null) listOf(ChatMsgDto("assistant", think), ChatMsgDto("system", FINAL_PROMPT)) else emptyList())
            val answer = stream(model, req) { s -> set(i, p.msgs[i].copy(content = s)) }
            set(i, withAsk(p.msgs[i], answer))
            commit()
            val blocks = TOOL_RE.findAll(p.msgs[i].content).filter {
                if (it.groupValues[1] in listOf("search", "fetch")) store.skillSearch else store.skillFiles
            }.toList()
            if (blocks.isEmpty() || round == MAX_ROUNDS) break
            val results = blocks.map { b -> runBlock(b.groupValues[1], b.groupValues[2].trim(), b.groupValues[3]) }
            statusLine.value = ""
            add(ChatMsg("tool", results.joinToString("\n\n")))
            commit()
        }
    }

    /** Runs one smert block and gives its result text for the model, headed by the block's name. */
    private suspend fun runBlock(kind: String, head: String, body: String): String {
        // A write has its path on the header line or the body's first line, the rest is the content.
        val arg = if (kind == "write") head.ifBlank { body.substringBefore('\n').trim() } else head.ifBlank { body.trim() }
        val res = runCatching {
            when (kind) {
                "search" -> { statusLine.value = L.t("st_search") + arg; Api.search(arg) }
                "fetch" -> { statusLine.value = L.t("st_open") + arg; Api.fetchPage(arg) }
                "list" -> { statusLine.value = L.t("st_list"); io { store.listProjectFiles(p.id, arg) } }
                "read" -> { statusLine.value = L.t("st_read") + arg; io { store.readProjectFile(p.id, arg) } }
                else -> {
                    val content = (if (head.isNotBlank()) body else body.substringAfter('\n', "")).removeSuffix("\n")
                    statusLine.value = L.t("st_write") + arg
                    io { store.writeProjectFile(p.id, arg, content) }
                }
            }
        }.getOrElse { if (it is CancellationException) throw it else "ошибка: " + humanError(it) }
        return "[smert:$kind $arg]\n$res"
    }

    private suspend fun <T> io(f: () -> T): T = withContext(Dispatchers.IO) { f() }

    /** Past the limits, all but the last few messages since the last summary get summed up by the model. */
    private suspend fun compact(model: ModelInfo) {
        val from = p.msgs.indexOfLast { it.role == "summary" } + 1
        val tail = p.msgs.subList(from, p.msgs.size)
        if (tail.size <= KEEP_TAIL || (tail.size <= COMPACT_MSGS && tail.sumOf { it.content.length } <= COMPACT_CHARS)) return
        val end = p.msgs.size - KEEP_TAIL
        statusLine.value = L.t("st_compact")
        val sum = Api.chat(key, model.id, history(p.msgs.subList(0, end)) + ChatMsgDto("system", COMPACT_PROMPT)) {}
        statusLine.value = ""
        p.msgs.add(end, ChatMsg("summary", sum.trim()))
        sync()
        commit()
    }

    suspend fun draw(model: ModelInfo, prompt: String, atts: List<Attach>, editFrom: MutableState<ChatMsg?>) {
        val src = editFrom.value
        editFrom.value = null
        add(ChatMsg("user", prompt, attaches = atts))
        val i = add(ChatMsg("assistant", "", imageUrl = null, imageCaption = prompt, imageIsEdit = src != null))
        commit()
        val bytes = src?.imageUrl?.let { imageBytes(it) }
        val url = Api.image(key, model.id, prompt, image = bytes)
        set(i, p.msgs[i].copy(imageUrl = url))
        // localizeImages rewrites imageUrl in place: it works on copies, so shown messages stay unchanged objects.
        val local = p.copy(msgs = p.msgs.map { it.copy() }.toMutableList())
        store.localizeImages(local)
        p.msgs.clear(); p.msgs.addAll(local.msgs)
        sync()
    }
}

/** The dialog for the model: the last summary as a system message, then what follows it. */
private fun history(msgs: List<ChatMsg>): List<ChatMsgDto> {
    val from = msgs.indexOfLast { it.role == "summary" }
    val head = if (from >= 0) listOf(ChatMsgDto("system", msgs[from].content)) else emptyList()
    return head + msgs.drop(from + 1).mapNotNull { m ->
        when (m.role) {
            "user" -> ChatMsgDto("user", withFiles(m))
            // Skill results go as "user", so the model takes them as the next turn.
            "tool" -> ChatMsgDto("user", m.content)
            else -> {
                val c = listOfNotNull(m.content.ifBlank { null }, m.askQ).joinToString("\n")
                if (c.isBlank()) null else ChatMsgDto("assistant", c)
            }
        }
    }
}

/** A user message's text with the content of its text-file attachments. */
private fun withFiles(m: ChatMsg): String = m.content + m.attaches
    .filter { !it.isImage && it.localPath.isNotBlank() && (it.mime.startsWith("text/") || TEXT_NAME.containsMatchIn(it.name)) }
    .joinToString("") { a -> runCatching { "\n\n[${a.name}]\n" + File(a.localPath).readText() }.getOrDefault("") }

/** An ```ask block turns into askQ and askOptions and leaves the content. */
private fun withAsk(m: ChatMsg, answer: String): ChatMsg {
    val b = ASK_RE.find(answer) ?: return m.copy(content = answer)
    val lines = b.groupValues[1].lines().map { it.trim() }.filter { it.isNotEmpty() }
    val q = lines.firstOrNull() ?: return m.copy(content = answer)
    val opts = lines.drop(1).map { it.replace(NUM_RE, "") }.filter { it.isNotBlank() }
    return m.copy(content = answer.removeRange(b.range).trim(), askQ = q, askOptions = opts)
}
