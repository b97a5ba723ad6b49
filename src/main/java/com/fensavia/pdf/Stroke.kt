/*
 * Serializable pen stroke with a color, a width and a path of float lists.
 */
package com.fensavia.pdf

import kotlinx.serialization.Serializable

@Serializable
data class Stroke(
    val color: String,
    val width: Float,
    val path: List<List<Float>>,
)
