package top.dorrebex.app

import kotlinx.serialization.Serializable

/**
 * Body of a chat completion request; stream is always sent.
 */
@Serializable data class ChatReq(val model: String, val messages: List<ChatMsgDto>, val stream: Boolean = true)
