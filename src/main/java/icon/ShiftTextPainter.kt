/*
 * Draws a shift's short text, bold, centred in a square canvas of the given side; the text height
 * is that fraction of the side.
 */
package icon

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

object ShiftTextPainter {
    fun drawText(canvas: Canvas, size: Float, text: String, color: Int, fraction: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            textSize = size * fraction
        }
        // The baseline sits so that the glyphs' middle is the canvas' middle.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, size / 2f, baseline, paint)
    }
}
