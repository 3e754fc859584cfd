/*
 * Serializable object with one required promo string; decoding fails when promo is absent.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class PromoReq(val promo: String)
