/*
 * Serializable pair of a message role and its text content.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class ChatMsgDto(val role: String, val content: String)
