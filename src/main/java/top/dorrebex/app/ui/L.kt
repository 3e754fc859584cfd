/*
 * Supplies every user-facing UI string in four languages and switches among them at runtime. The
 * current language code lives in one observable Compose state, and the lookup function reads it on
 * each call, so a composable that calls the lookup is redrawn when the code changes. Each language
 * is an immutable key-to-text map. A registry ties codes to those maps, and a separate list feeds
 * a language picker. Lookups fall back from the chosen table to Russian and then to the raw key,
 * so a gap shows Russian text or the key, never nothing.
 */
package top.dorrebex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Многоязычность приложения.
 *  RU — исходный язык, EN — английский,
 *  ZH — китайский (упрощённый), UK — украинский. Строки ищутся
 *  по ключу; чего нет — откат на русский, так что
 *  частичный перевод никогда не оставляет пустую кнопку. Весь длинный
 *  текст (разъяснения скиллов, подсказки, статусы) переведён. */
object L {
    /**
     * The selected language code, held as a Compose MutableState so that reading value during
     * composition subscribes the reader. For example, assigning lang.value = "uk" makes every
     * composable that called t in its last composition recompose with Ukrainian text. It starts at
     * "ru" until something assigns it. The value should be one of the keys of TABLES and one of
     * the codes in LANGS. Any other string is accepted without complaint and simply makes t use
     * the Russian table. Being a public MutableState, it can be written by any caller, and nothing
     * in this object checks the write.
     */
    val lang: MutableState<String> = mutableStateOf("ru")

    // (код языка, метка чипа, нативное название)
    val LANGS = listOf(
        Triple("ru", "RU", "Русский"),
        Triple("en", "EN", "English"),
        Triple("zh", "ZH", "中文"),
        Triple("uk", "UK", "Українська"),
    )

    // ---- русский — исходный ----
    private val RU = mapOf(
        "new_chat" to "Новый чат", "chats" to "Чаты", "no_chats" to "Чатов пока нет",
        "picture" to "Картинка", "delete_chat_q" to "Удалить чат?",
        "delete_chat_body" to "Чат и его файлы будут удалены безвозвратно.",
        "delete" to "Удалить", "cancel" to "Отмена",
        "send" to "Отправить", "ask_custom" to "Свой ответ…", "plan" to "План",
        "ctx_title" to "Контекст", "ctx_refresh" to "Обновить", "ctx_msgs" to "Сообщения",
        "ctx_you" to "вы", "ctx_model" to "модель", "ctx_empty" to "Пока пусто",
        "ctx_used" to "Потрачено", "ctx_left" to "Осталось", "ctx_unlimited" to "∞",
        "ctx_expiry" to "Истекает",
        "back" to "Назад", "balance" to "Баланс", "unlimited" to "Безлимит", "settings" to "Настройки",
        "account" to "Аккаунт", "username" to "Имя", "key" to "Ключ", "copy" to "Копировать",
        "copied" to "Скопировано", "theme" to "Тема", "language" to "Язык",
        "skills" to "Скиллы", "storage" to "Хранилище",
        "storage_note" to "Новые чаты будут лежать в этой папке (уже созданные не переносятся):",
        "storage_folder" to "Папка проектов", "storage_change" to "Изменить",
        "storage_reset" to "Сбросить", "storage_open" to "Открыть папку",
        "storage_perm" to "Разреши доступ ко всем файлам в открывшихся настройках — потом выбери папку",
        "storage_bad" to "Эта папка недоступна на твоём Android", "logout" to "Выйти из аккаунта",
        "skill_search" to "Поиск в интернете",
        "skill_search_d" to "Модель может сама искать в DuckDuckGo и открывать страницы (блоки smert:search/fetch, как в ПК-приложении).",
        "skill_files" to "Работа с файлами",
        "skill_files_d" to "Модель может создавать и читать файлы в папке чата (блоки smert:write/read/list, как в ПК-приложении).",
        "skill_compact" to "Компактизация контекста",
        "skill_compact_d" to "Когда диалог длинный, старые сообщения автоматически сжимаются в сводку — так тратится меньше токенов.",
        "choose_model" to "выбери модель", "ph_msg" to "Сообщение…",
        "ph_img" to "Опиши картинку…", "ph_edit" to "Что изменить?…",
        "photo" to "Фото", "file" to "Файл", "edit_chip" to "Правка картинки",
        "effort" to "Раздумья",
        "effort_off" to "Выкл", "effort_low" to "Мало", "effort_medium" to "Средне",
        "effort_high" to "Много", "effort_max" to "Макс",
        "effort_off_d" to "модель отвечает сразу",
        "effort_low_d" to "думает совсем немного — экономнее всего",
        "effort_medium_d" to "короткие раздумья перед ответом",
        "effort_high_d" to "глубокие раздумья — лучше для сложных задач",
        "effort_max_d" to "максимум раздумий — для самых сложных задач",
        "thinking" to "Раздумья", "copy_answer" to "Копировать ответ",
        "code" to "код", "drawing" to "Рисую картинку…", "editing" to "Правлю картинку…",
        "edit" to "Править", "download" to "Скачать",
        "saved_gallery" to "Сохранено в галерею", "save_failed" to "Не удалось сохранить",
        "st_compact" to "Сжимаю контекст…", "st_think" to "Раздумья…",
        "st_search" to "поиск: ", "st_open" to "открыть: ",
        "st_write" to "пишу файл: ", "st_read" to "читаю файл: ", "st_list" to "смотрю файлы",
        "err_models" to "Нет доступных моделей — проверь ключ", "err_describe" to "Опиши картинку текстом",
        "attach_fail" to "Не могу прикрепить файл",
        // экран входа
        "login_sub" to "Чат с нейросетями", "login_promo" to "По промокоду", "login_key_tab" to "По ключу",
        "login_promo_ph" to "Промокод", "login_key_ph" to "Ключ dorrebex-...", "login_create" to "Создать аккаунт",
        "login_enter" to "Войти", "login_terms" to "Входя, ты принимаешь условия chat-service.example",
        "login_enter_promo" to "Введи промокод", "login_enter_key" to "Введи ключ",
        "login_fail" to "Не получилось. Попробуй ещё раз", "login_bad_key" to "Ключ не подходит",
        "login_no_key" to "Аккаунт создан, но ключ не найден",
    )

    // ---- английский ----
    private val EN = mapOf(
        "new_chat" to "New chat", "chats" to "Chats", "no_chats" to "No chats yet",
        "picture" to "Image", "delete_chat_q" to "Delete chat?",
        "delete_chat_body" to "The chat and its files will be permanently deleted.",
        "delete" to "Delete", "cancel" to "Cancel",
        "send" to "Send", "ask_custom" to "Custom answer…", "plan" to "Plan",
        "ctx_title" to "Context", "ctx_refresh" to "Refresh", "ctx_msgs" to "Messages",
        "ctx_you" to "you", "ctx_model" to "model", "ctx_empty" to "Empty so far",
        "ctx_used" to "Used", "ctx_left" to "Left", "ctx_unlimited" to "∞", "ctx_expiry" to "Expires",
        "back" to "Back", "balance" to "Balance", "unlimited" to "Unlimited", "settings" to "Settings",
        "account" to "Account", "username" to "Name", "key" to "Key", "copy" to "Copy",
        "copied" to "Copied", "theme" to "Theme", "language" to "Language",
        "skills" to "Skills", "storage" to "Storage",
        "storage_note" to "New chats will be stored in this folder (existing ones are not moved):",
        "storage_folder" to "Projects folder", "storage_change" to "Change",
        "storage_reset" to "Reset", "storage_open" to "Open folder",
        "storage_perm" to "Allow all-files access in the settings that open — then pick a folder",
        "storage_bad" to "This folder is not accessible on your Android", "logout" to "Log out",
        "skill_search" to "Web search",
        "skill_search_d" to "The model can search DuckDuckGo and open pages by itself (smert:search/fetch blocks, like the PC app).",
        "skill_files" to "File operations",
        "skill_files_d" to "The model can create and read files in the chat folder (smert:write/read/list blocks, like the PC app).",
        "skill_compact" to "Context compaction",
        "skill_compact_d" to "When the dialog gets long, old messages are automatically compressed into a summary — fewer tokens spent.",
        "choose_model" to "choose a model", "ph_msg" to "Message…",
        "ph_img" to "Describe the image…", "ph_edit" to "What to change?…",
        "photo" to "Photo", "file" to "File", "edit_chip" to "Editing image",
        "effort" to "Thinking",
        "effort_off" to "Off", "effort_low" to "Low", "effort_medium" to "Medium",
        "effort_high" to "High", "effort_max" to "Max",
        "effort_off_d" to "the model answers right away",
        "effort_low_d" to "thinks just a little — cheapest",
        "effort_medium_d" to "short thinking before the answer",
        "effort_high_d" to "deep thinking — better for hard tasks",
        "effort_max_d" to "maximum thinking — for the hardest tasks",
        "thinking" to "Thinking", "copy_answer" to "Copy answer",
        "code" to "code", "drawing" to "Drawing image…", "editing" to "Editing image…",
        "edit" to "Edit", "download" to "Download",
        "saved_gallery" to "Saved to gallery", "save_failed" to "Couldn't save",
        "st_compact" to "Compacting context…", "st_think" to "Thinking…",
        "st_search" to "search: ", "st_open" to "open: ",
        "st_write" to "writing file: ", "st_read" to "reading file: ", "st_list" to "listing files",
        "err_models" to "No models available — check your key", "err_describe" to "Describe the image in text",
        "attach_fail" to "Can't attach the file",
        // экран входа
        "login_sub" to "Chat with AI", "login_promo" to "With promo code", "login_key_tab" to "With key",
        "login_promo_ph" to "Promo code", "login_key_ph" to "Key dorrebex-...",
        "login_create" to "Create account", "login_enter" to "Sign in",
        "login_terms" to "By signing in you accept the terms of chat-service.example",
        "login_enter_promo" to "Enter the promo code", "login_enter_key" to "Enter the key",
        "login_fail" to "Didn't work. Try again", "login_bad_key" to "Key doesn't work",
        "login_no_key" to "Account created, but no key found",
    )

    // ---- китайский (упрощённый) ----
    private val ZH = mapOf(
        "new_chat" to "新聊天", "chats" to "聊天", "no_chats" to "暂无聊天",
        "picture" to "图片", "delete_chat_q" to "删除聊天？",
        "delete_chat_body" to "聊天及其文件将被永久删除。",
        "delete" to "删除", "cancel" to "取消",
        "send" to "发送", "ask_custom" to "自定义回答…", "plan" to "计划",
        "ctx_title" to "上下文", "ctx_refresh" to "刷新", "ctx_msgs" to "消息",
        "ctx_you" to "你", "ctx_model" to "模型", "ctx_empty" to "暂无内容",
        "ctx_used" to "已用", "ctx_left" to "剩余", "ctx_unlimited" to "∞", "ctx_expiry" to "过期时间",
        "back" to "返回", "balance" to "余额", "unlimited" to "无限", "settings" to "设置",
        "account" to "账户", "username" to "用户名", "key" to "密钥", "copy" to "复制",
        "copied" to "已复制", "theme" to "主题", "language" to "语言",
        "skills" to "技能", "storage" to "存储",
        "storage_note" to "新聊天将保存在此文件夹（已有聊天不会迁移）：",
        "storage_folder" to "项目文件夹", "storage_change" to "更改",
        "storage_reset" to "重置", "storage_open" to "打开文件夹",
        "storage_perm" to "请在打开的设置中允许所有文件访问权限，然后选择文件夹",
        "storage_bad" to "此文件夹在你的 Android 上不可用", "logout" to "退出登录",
        "skill_search" to "联网搜索",
        "skill_search_d" to "模型可以自行在 DuckDuckGo 搜索并打开页面（smert:search/fetch 块，与电脑版一致）。",
        "skill_files" to "文件操作",
        "skill_files_d" to "模型可以在聊天文件夹中创建和读取文件（smert:write/read/list 块，与电脑版一致）。",
        "skill_compact" to "上下文压缩",
        "skill_compact_d" to "对话过长时，旧消息会自动压缩为摘要，以节省额度。",
        "choose_model" to "选择模型", "ph_msg" to "发消息…",
        "ph_img" to "描述图片…", "ph_edit" to "要修改什么？…",
        "photo" to "照片", "file" to "文件", "edit_chip" to "编辑图片",
        "effort" to "思考深度",
        "effort_off" to "关闭", "effort_low" to "低", "effort_medium" to "中",
        "effort_high" to "高", "effort_max" to "最深",
        "effort_off_d" to "模型直接回答",
        "effort_low_d" to "简单思考（最省额度）",
        "effort_medium_d" to "回答前简短思考",
        "effort_high_d" to "深度思考——适合复杂任务",
        "effort_max_d" to "最深思考——适合最难的任务",
        "thinking" to "思考过程", "copy_answer" to "复制回答",
        "code" to "代码", "drawing" to "正在绘图…", "editing" to "正在修改图片…",
        "edit" to "编辑", "download" to "下载",
        "saved_gallery" to "已保存到相册", "save_failed" to "保存失败",
        "st_compact" to "正在压缩上下文…", "st_think" to "思考中…",
        "st_search" to "搜索：", "st_open" to "打开：",
        "st_write" to "写入文件：", "st_read" to "读取文件：", "st_list" to "列出文件",
        "err_models" to "没有可用模型——请检查密钥", "err_describe" to "请用文字描述图片",
        "attach_fail" to "无法附加文件",
        // экран входа
        "login_sub" to "AI 聊天", "login_promo" to "用促销码", "login_key_tab" to "用密钥",
        "login_promo_ph" to "促销码", "login_key_ph" to "密钥 dorrebex-...",
        "login_create" to "创建账户", "login_enter" to "登录",
        "login_terms" to "登录即表示你接受 chat-service.example 的条款",
        "login_enter_promo" to "请输入促销码", "login_enter_key" to "请输入密钥",
        "login_fail" to "失败了，请重试", "login_bad_key" to "密钥无效",
        "login_no_key" to "账户已创建，但未找到密钥",
    )

    // ---- украинский ----
    private val UK = mapOf(
        "new_chat" to "Новий чат", "chats" to "Чати", "no_chats" to "Чатів поки немає",
        "picture" to "Зображення", "delete_chat_q" to "Видалити чат?",
        "delete_chat_body" to "Чат і його файли будуть видалені безповоротно.",
        "delete" to "Видалити", "cancel" to "Скасувати",
        "send" to "Надіслати", "ask_custom" to "Своя відповідь…", "plan" to "План",
        "ctx_title" to "Контекст", "ctx_refresh" to "Оновити", "ctx_msgs" to "Повідомлення",
        "ctx_you" to "ви", "ctx_model" to "модель", "ctx_empty" to "Поки порожньо",
        "ctx_used" to "Витрачено", "ctx_left" to "Залишилось", "ctx_unlimited" to "∞",
        "ctx_expiry" to "Справний до",
        "back" to "Назад", "balance" to "Баланс", "unlimited" to "Безліміт", "settings" to "Налаштування",
        "account" to "Акаунт", "username" to "Ім'я", "key" to "Ключ", "copy" to "Копіювати",
        "copied" to "Скопійовано", "theme" to "Тема", "language" to "Мова",
        "skills" to "Скіли", "storage" to "Сховище",
        "storage_note" to "Нові чати зберігатимуться в цій папці (вже створені не переносяться):",
        "storage_folder" to "Папка проєктів", "storage_change" to "Змінити",
        "storage_reset" to "Скинути", "storage_open" to "Відкрити папку",
        "storage_perm" to "Дозволь доступ до всіх файлів у налаштуваннях, що відкрилися, — потім обери папку",
        "storage_bad" to "Ця папка недоступна на твоєму Android", "logout" to "Вийти з акаунта",
        "skill_search" to "Пошук в інтернеті",
        "skill_search_d" to "Модель може сама шукати в DuckDuckGo і відкривати сторінки (блоки smert:search/fetch, як у ПК-застосунку).",
        "skill_files" to "Робота з файлами",
        "skill_files_d" to "Модель може створювати й читати файли в папці чату (блоки smert:write/read/list, як у ПК-застосунку).",
        "skill_compact" to "Компактизація контексту",
        "skill_compact_d" to "Коли діалог довгий, старі повідомлення автоматично стискаються в стислий виклад — так витрачається менше токенів.",
        "choose_model" to "обери модель", "ph_msg" to "Повідомлення…",
        "ph_img" to "Опиши зображення…", "ph_edit" to "Що змінити?…",
        "photo" to "Фото", "file" to "Файл", "edit_chip" to "Правка зображення",
        "effort" to "Роздуми",
        "effort_off" to "Вимк", "effort_low" to "Мало", "effort_medium" to "Середньо",
        "effort_high" to "Багато", "effort_max" to "Макс",
        "effort_off_d" to "модель відповідає одразу",
        "effort_low_d" to "думає зовсім трохи — найекономніше",
        "effort_medium_d" to "короткі роздуми перед відповіддю",
        "effort_high_d" to "глибокі роздуми — краще для складних задач",
        "effort_max_d" to "максимум роздумів — для найскладніших задач",
        "thinking" to "Роздуми", "copy_answer" to "Копіювати відповідь",
        "code" to "код", "drawing" to "Малюю зображення…", "editing" to "Правлю зображення…",
        "edit" to "Правити", "download" to "Скачати",
        "saved_gallery" to "Збережено в галерею", "save_failed" to "Не вдалося зберегти",
        "st_compact" to "Стискаю контекст…", "st_think" to "Роздуми…",
        "st_search" to "пошук: ", "st_open" to "відкрити: ",
        "st_write" to "записую файл: ", "st_read" to "читаю файл: ", "st_list" to "дивлюсь файли",
        "err_models" to "Немає доступних моделей — перевір ключ", "err_describe" to "Опиши зображення текстом",
        "attach_fail" to "Не можу прикріпити файл",
        // экран входа
        "login_sub" to "Чат з нейромережами", "login_promo" to "За промокодом", "login_key_tab" to "За ключем",
        "login_promo_ph" to "Промокод", "login_key_ph" to "Ключ dorrebex-...",
        "login_create" to "Створити акаунт", "login_enter" to "Увійти",
        "login_terms" to "Входячи, ти приймаєш умови chat-service.example",
        "login_enter_promo" to "Введи промокод", "login_enter_key" to "Введи ключ",
        "login_fail" to "Не вийшло. Спробуй ще раз", "login_bad_key" to "Ключ не підходить",
        "login_no_key" to "Акаунт створено, але ключ не знайдено",
    )

    /**
     * Registry from language code to its table, against which t resolves lang.value. A language is
     * usable only once its code appears both here and in LANGS, since the picker list and this map
     * are declared separately and nothing ties them together. Tables are built with mapOf, so
     * within one table a key written twice keeps its last value. Keys need not match across
     * tables. A key missing from, say, ZH is served from RU by t, so a new string added only to RU
     * already appears in every language, in Russian until translated.
     */
    private val TABLES = mapOf("ru" to RU, "en" to EN, "zh" to ZH, "uk" to UK)

    /** Строка под текущий язык; чего нет — откат на русский, на неизвестный ключ — сам ключ. */
    fun t(key: String): String {
        // Picks the table for the current code and falls back to RU for any code not registered in
        // TABLES, instead of failing. For example, lang.value = "fr" finds no entry, the elvis
        // yields RU, and every key then resolves exactly as if Russian had been chosen. Reading
        // lang.value here, rather than caching the table, is what registers each calling
        // composable as a reader of the language state. Without that read, a language switch would
        // not trigger recomposition.
        val table = TABLES[lang.value] ?: RU
        // Two-step fallback: the chosen table first, then RU, then the key itself. With "zh" and
        // "send", the first lookup returns "发送". With "zh" and a key present only in RU, the
        // second lookup returns the Russian text. With any language and "foo", found nowhere, the
        // result is "foo", so a missing key shows on screen under its own name instead of as an
        // empty label. Map values here are never null, so each elvis fires only when the key is
        // absent.
        return table[key] ?: RU[key] ?: key
    }
}
