/*
 * Serializable wrapper around an optional Delta, which decodes as null when the field is missing.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class Choice(val delta: Delta? = null)
