package top.dorrebex.app

import kotlinx.serialization.Serializable

// Model metadata; only id is required, type stays null unless given.
@Serializable
data class ModelInfo(val id: String, val title: String = "", val desc: String = "", val type: String? = null, val emoji: String = "")
