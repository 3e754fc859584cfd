package top.dorrebex.app

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded data take their defaults, so a message stored without ts gets the
 * time it was decoded.
 */
@Serializable
data class ChatMsg(
    val role: String,
    val content: String,
    var imageUrl: String? = null,
    var imageCaption: String = "",
    var imageIsEdit: Boolean = false,
    var think: String? = null,
    val tasks: List<String> = emptyList(),
    val askQ: String? = null,          // если задан — это вопрос-диалог, не обычный чат
    val askOptions: List<String> = emptyList(),
    val askChosen: String? = null,     // что выбрал пользователь (или null если ждёт)
    val attaches: List<Attach> = emptyList(), // вложения, приползли С этим сообщением
    val ts: Long = System.currentTimeMillis()
)
