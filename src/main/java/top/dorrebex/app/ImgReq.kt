package top.dorrebex.app

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Body of an image request; image (a data URL) is only written for an edit.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable data class ImgReq(val model: String, val prompt: String, @EncodeDefault(EncodeDefault.Mode.NEVER) val image: String? = null)
