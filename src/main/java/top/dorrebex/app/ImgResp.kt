package top.dorrebex.app

import kotlinx.serialization.Serializable

/**
 * A missing data key decodes to an empty list.
 */
@Serializable data class ImgResp(val data: List<ImgDatum> = emptyList())
