/*
 * Serializable account record pairing a username with its list of keys; both fields default to
 * empty when absent from the input.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class Account(val username: String = "", val keys: List<AccountKey> = emptyList())
