/*
 * Serializable holder for optional content text, which stays null when missing.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class Delta(val content: String? = null)
