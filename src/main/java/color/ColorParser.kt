/*
 * Reads a colour string from JavaScript, such as "#RRGGBB", "#AARRGGBB" or a colour name like
 * "red", into a colour int; anything else gives null.
 */
package color

import android.graphics.Color

object ColorParser {
    fun parse(value: String): Int? = runCatching { Color.parseColor(value.trim()) }.getOrNull()
}
