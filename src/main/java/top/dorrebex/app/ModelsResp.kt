/*
 * Serializable holder for a list of ModelInfo entries; a missing models field decodes as an empty
 * list.
 */
package top.dorrebex.app

import kotlinx.serialization.Serializable

@Serializable
data class ModelsResp(val models: List<ModelInfo> = emptyList())
