/*
 * Serializable text annotation with a color string, font size, float-list point and string.
 */
package com.fensavia.pdf

import kotlinx.serialization.Serializable

@Serializable
data class PositionedText(
    val color: String,
    val fontSize: Float,
    val point: List<Float>,
    val str: String,
)
