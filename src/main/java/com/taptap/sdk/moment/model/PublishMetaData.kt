/*
 * Serializable text plus video and image paths, each defaulting to empty when absent.
 */
package com.taptap.sdk.moment.model

import kotlinx.serialization.Serializable

@Serializable
internal data class PublishMetaData(
    val content: String = "",
    val videoPaths: List<String> = emptyList(),
    val imagePaths: List<String> = emptyList(),
)
