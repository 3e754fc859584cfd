/*
 * Holds the app's Compose state: some values start from Store, and setters such as pickModel and
 * setTheme write both the state and Store. Model lists, balance and key info are filled by the
 * suspend refresh calls, which keep the old values on failure. The project list is a snapshot of
 * Store and must be reloaded with refreshProjects after each save or delete.
 */
package top.dorrebex.app

import androidx.compose.runtime.mutableStateOf

/** Общее состояние приложения: сессия, модели, проекты, текущий проект, тема. */
class AppState(val store: Store) {
    /**
     * Starts on Login when no API key is stored, otherwise on Chat.
     */
    var screen = mutableStateOf<Screen>(if (store.apiKey.isBlank()) Screen.Login else Screen.Chat)
    var username = mutableStateOf(store.username)
    var balance = mutableStateOf<String?>(null)     // остаток или "∞"
    var models = mutableStateOf<List<ModelInfo>>(emptyList())
    var allowed = mutableStateOf<List<String>>(emptyList())
    var modelId = mutableStateOf(store.modelId)
    var projects = mutableStateOf<List<ChatProject>>(emptyList())   // все чаты
    var currentProjectId = mutableStateOf<String?>(null)
    var themeId = mutableStateOf(store.theme)
    var drawerOpen = mutableStateOf(false)
    var keyInfo = mutableStateOf<KeyInfo?>(null)
    var chatVersion = mutableStateOf(0)

    fun refreshProjects() { projects.value = store.listProjects() }

    /** Доступные модели с учётом ключа (allowed). */
    fun visibleModels(): List<ModelInfo> {
        val a = allowed.value
        // An empty allowed list means no restriction; with allowed = ["a"], only model "a" stays.
        return models.value.filter { a.isEmpty() || a.contains(it.id) }
    }

    fun currentModel(): ModelInfo? =
        visibleModels().find { it.id == modelId.value } ?: visibleModels().firstOrNull()

    fun currentProject(): ChatProject? =
        currentProjectId.value?.let { id -> projects.value.find { it.id == id } }

    fun pickModel(id: String) { modelId.value = id; store.modelId = id }

    fun setTheme(id: String) { themeId.value = id; store.theme = id }

    /** Обновить баланс и allowed-модели по ключу. */
    suspend fun refreshBalance() {
        // Errors are swallowed, and a response that is not ok or has no info changes nothing.
        runCatching {
            val r = Api.checkKey(store.apiKey)
            val info = r.info
            if (r.ok && info != null) {
                keyInfo.value = info
                // A null remaining value is shown as a formatted 0.
                balance.value = if (info.type == "unlimited") "∞" else formatNum(info.remaining ?: 0L)
                allowed.value = info.models
            }
        }
    }

    suspend fun loadModels() {
        runCatching { models.value = Api.getModels() }
    }

    /** Открыть проект и перейти на экран чата. */
    fun openChat(p: ChatProject) { currentProjectId.value = p.id; screen.value = Screen.Chat }

    fun newChat(): ChatProject {
        val p = ChatProject(store.nextProjectId(), "Новый чат", currentModel()?.id ?: "")
        // The list is refreshed before the id is set, so currentProject can find the new chat.
        store.saveProject(p); refreshProjects(); currentProjectId.value = p.id
        return p
    }

    fun deleteChat(id: String) {
        store.deleteProject(id)
        if (currentProjectId.value == id) currentProjectId.value = null
        refreshProjects()
    }

    fun logout() {
        store.logout()
        // Only these fields are reset; models, allowed, projects and keyInfo keep their values.
        username.value = ""; balance.value = null; currentProjectId.value = null
        screen.value = Screen.Login
    }
}
