/*
 * Holds one content type together with its stage as a single value.
 */
package com.dalvotor.quararix.widget

data class ContentInfo(
    val content: EContentType,
    val stage: EContentStage,
)
