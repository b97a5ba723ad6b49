package com.pelvivio.calendar.workShift

import android.graphics.BitmapFactory
import android.graphics.Color
import color.ColorParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShiftIconModuleTest {
    private val module = startHost().getNativeModule("ShiftIcon")!!

    @Test
    fun writesTheIconAsAPngAndReusesIt() {
        val answer = callReactMethod(module, "renderShiftIcon", "#1E88E5", "#FFFFFF", "#0D47A1", "M", 96).single() as String
        val file = File(answer.removePrefix("file://"))
        val icon = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(96, icon.width)
        // Pixel (48, 10) lies near the top of the 96-pixel icon's middle column and has the fill
        // colour, while the corner (0, 0) stays transparent.
        assertEquals(Color.parseColor("#1E88E5"), icon.getPixel(48, 10))
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0))

        // Overwriting the file shows that a second identical call answers with the same URI and
        // leaves the file as it is; a redraw would replace "cached".
        file.writeText("cached")
        assertEquals(listOf(answer), callReactMethod(module, "renderShiftIcon", "#1E88E5", "#FFFFFF", "#0D47A1", "M", 96))
        assertEquals("cached", file.readText())
    }

    @Test
    fun anUnreadableFillOrTextColourIsRejected() {
        // The rejection is a map with a code and a message, and the message names the fill and
        // text colours that were given.
        assertEquals(
            listOf(mapOf("code" to "E_SHIFT_ICON", "message" to "Invalid color: blue-ish, #FFFFFF")),
            callReactMethod(module, "renderShiftIcon", "blue-ish", "#FFFFFF", "", "N", 96),
        )
        // An unreadable border colour is not rejected: the icon is still written.
        val withoutBorder = callReactMethod(module, "renderShiftIcon", "red", "white", "nope", "N", 64).single() as String
        assertTrue(File(withoutBorder.removePrefix("file://")).exists())
    }

    @Test
    fun colourStrings() {
        assertEquals(0xFF1E88E5.toInt(), ColorParser.parse("#1E88E5"))
        // Surrounding spaces are ignored, and eight hex digits put the alpha first, so 0x80
        // becomes the alpha here.
        assertEquals(0x801E88E5.toInt(), ColorParser.parse(" #801E88E5 "))
        assertEquals(Color.RED, ColorParser.parse("red"))
        // Five hex digits and an empty string both give null, not an exception.
        assertNull(ColorParser.parse("#12345"))
        assertNull(ColorParser.parse(""))
    }
}
