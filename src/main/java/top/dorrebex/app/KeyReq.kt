/*
 * Wraps a single key string in a kotlinx-serializable object.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class KeyReq(val key: String)
