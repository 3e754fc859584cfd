/*
 * Serializable holder for an optional url string, which is null when absent.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class ImgDatum(val url: String? = null)
