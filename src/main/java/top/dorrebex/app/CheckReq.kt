/*
 * Serializable payload that carries a single key string, encoded and decoded through
 * kotlinx.serialization.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class CheckReq(val key: String)
