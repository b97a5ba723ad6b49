/*
 * Serializable annotations for one page, holding pen strokes and positioned text together.
 */
package com.fensavia.pdf

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationPage(
    val strokes: List<Stroke>,
    val text: List<PositionedText>,
)
