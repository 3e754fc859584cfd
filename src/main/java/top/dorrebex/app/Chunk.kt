/*
 * Serializable holder for a choices list, which decodes to empty when absent.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable data class Chunk(val choices: List<Choice> = emptyList())
