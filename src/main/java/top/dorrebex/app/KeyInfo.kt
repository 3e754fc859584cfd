/*
 * Carries a key's status: type, models, flags, token usage and expiry.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so decoding tolerates absent fields.
 */
@Serializable
data class KeyInfo(
    val type: String? = null,
    val remaining: Long? = null,
    val models: List<String> = emptyList(),
    val frozen: Boolean = false,
    val active: Boolean = true,
    val reason: String? = null,
    val tokens_used: Long? = null,
    val token_limit: Long? = null,
    val expires_at: Long? = null,
)
