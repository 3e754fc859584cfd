/*
 * Serializable attachment metadata whose fields other than name default to empty or false.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class Attach(
    val name: String,
    val sizeLabel: String = "",
    val isImage: Boolean = false,
    val localPath: String = "",
    val mime: String = ""
)
