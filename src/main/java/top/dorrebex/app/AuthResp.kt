/*
 * Serializable auth reply where absent keys decode as ok false and null values.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class AuthResp(
    val ok: Boolean = false,
    val error: String? = null,
    val token: String? = null,
    val account: Account? = null
)
