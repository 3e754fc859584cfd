/*
 * Serializable chat record with an id, a changeable title and model id, and a mutable message
 * list.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

/**
 * Both timestamps default to the clock at construction, and only updatedAt can be reassigned
 * later.
 */
@Serializable
data class ChatProject(
    val id: String,
    var title: String,
    var modelId: String,
    val msgs: MutableList<ChatMsg> = mutableListOf(),
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
)
