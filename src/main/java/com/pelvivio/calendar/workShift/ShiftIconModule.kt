package com.pelvivio.calendar.workShift

import color.ColorParser
import icon.ShiftTextPainter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.IOException

class ShiftIconModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  @ReactMethod
  fun renderShiftIcon(
    color: String,
    textColor: String,
    borderColor: String,
    text: String,
    size: Int,
    promise: Promise
  ) {
    val colorValue = ColorParser.parse(color)
    val textColorValue = ColorParser.parse(textColor)

    // Only the fill and text colors are required; an unparsable border color is accepted and
    // simply leaves the border out.
    if (colorValue == null || textColorValue == null) {
      promise.reject("E_SHIFT_ICON", "Invalid color: $color, $textColor")
      return
    }

    try {
      val directory = File(reactApplicationContext.filesDir, ICONS_DIRECTORY)
      // mkdirs returns false when the directory already exists, which is fine; a real failure
      // shows up later when the file is opened for writing.
      directory.mkdirs()

      val file = File(directory, getFileName(color, textColor, borderColor, text, size))
      // A cached file is returned as it is, without checking its contents.
      if (!file.exists()) {
        val tempFile = File(directory, "${file.name}.tmp")
        writeIcon(
          file = tempFile,
          color = colorValue,
          textColor = textColorValue,
          borderColor = borderColor.parseColorOrNull(),
          text = text,
          size = size
        )

        if (!tempFile.renameTo(file)) {
          throw IOException("Failed to save shift icon")
        }
      }

      promise.resolve("file://${file.absolutePath}")
    } catch (throwable: Throwable) {
      promise.reject("E_SHIFT_ICON", throwable)
    }
  }

  private fun writeIcon(
    file: File,
    color: Int,
    textColor: Int,
    borderColor: Int?,
    text: String,
    size: Int
  ) {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val sizeF = size.toFloat()
    // The radius is a third of the side: for size 96 the corners have radius 32.
    val cornerRadius = 0.33333334f * sizeF

    // Rounded square background
    val backgroundRect = RectF(0f, 0f, sizeF, sizeF)
    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    backgroundPaint.color = color
    canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint)

    // Optional border, inset by half its width so it stays inside the bitmap
    if (borderColor != null) {
      // For size 96 the stroke is 2.304 px wide and the border rect is inset by 1.152 px on each
      // side.
      val strokeWidth = 0.024f * sizeF
      val inset = strokeWidth / 2f
      val borderRect = RectF(inset, inset, sizeF - inset, sizeF - inset)
      val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
      borderPaint.color = borderColor
      borderPaint.style = Paint.Style.STROKE
      borderPaint.strokeWidth = strokeWidth
      canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
    }

    ShiftTextPainter.drawText(canvas, sizeF, text, textColor, 0.5f)

    try {
      file.outputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
      }
    } finally {
      // The bitmap is recycled even when compression or the stream throws, which frees its pixel
      // memory right away.
      bitmap.recycle()
    }
  }

  private fun getFileName(
    color: String,
    textColor: String,
    borderColor: String,
    text: String,
    size: Int
  ): String {
    // ICON_VERSION comes first, so raising it changes every name and old files are no longer
    // picked up. The hash is an Int and can be negative, which gives names like
    // shift-icon--123.png.
    val cacheKey = listOf(ICON_VERSION, color, textColor, borderColor, text, size).joinToString(":").hashCode()
    return "shift-icon-$cacheKey.png"
  }

  private fun String.parseColorOrNull(): Int? = ColorParser.parse(this)

  private companion object {
    const val NAME = "ShiftIcon"
    const val ICONS_DIRECTORY = "shift-icons"
    const val ICON_VERSION = 2
  }
}
