/*
 * Serializable result in which ok defaults to false and error and info default to null when
 * absent.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class CheckResp(
    val ok: Boolean = false,
    val error: String? = null,
    val info: KeyInfo? = null
)
