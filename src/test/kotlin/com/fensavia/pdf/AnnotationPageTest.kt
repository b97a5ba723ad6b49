/*
 * Checks that an AnnotationPage survives a kotlinx.serialization JSON round trip with its strokes
 * and positioned texts intact, and that broken JSON fails with SerializationException rather than
 * yielding a page.
 */
package com.fensavia.pdf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnotationPageTest {
    /**
     * Two strokes and two texts with different colors, widths, points and strings, so a decode
     * that swapped or dropped an entry would not compare equal.
     */
    private val page = AnnotationPage(
        strokes = listOf(
            Stroke("#ff0000", 2.5f, listOf(listOf(1f, 2f), listOf(3f, 4f))),
            Stroke("#00ff00", 1f, listOf(listOf(0f, 0f))),
        ),
        text = listOf(
            PositionedText("#000000", 12f, listOf(10f, 20f), "Night"),
            PositionedText("#0000ff", 9.5f, listOf(5f, 6f), "Swap"),
        ),
    )

    @Test
    fun pageEncodesToJsonAndDecodesBackEqual() {
        val json = Json.encodeToString(page)
        // The text's string is written under the JSON key str, so renaming that serialized field
        // makes this check fail.
        assertTrue(json.contains("\"str\":\"Night\""))
        assertEquals(page, Json.decodeFromString<AnnotationPage>(json))
    }

    @Test
    fun malformedJsonFailsToDecode() {
        assertThrows(SerializationException::class.java) {
            // A stroke that has only a color lacks fields the decoder needs, and the second input
            // stops partway through the document; each one must throw.
            Json.decodeFromString<AnnotationPage>("{\"strokes\":[{\"color\":\"#fff\"}],\"text\":[]}")
        }
        assertThrows(SerializationException::class.java) { Json.decodeFromString<AnnotationPage>("{\"strokes\":") }
    }
}
