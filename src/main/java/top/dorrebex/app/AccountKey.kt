/*
 * Serializable key value with a primary flag, which defaults to false when absent.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class AccountKey(val value: String, val primary: Boolean = false)
