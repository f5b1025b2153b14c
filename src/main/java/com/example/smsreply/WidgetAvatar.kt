package com.example.smsreply

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.net.Uri

/**
 * Génère le bitmap de l'avatar d'un contact pour le widget :
 *  - Si une photo est associée, elle est rognée par le centre en carré
 *    puis masquée en cercle.
 *  - Sinon, un disque coloré couvre la zone et les initiales du nom sont
 *    dessinées en blanc. La couleur est dérivée d'un hash du nom.
 */
object WidgetAvatar {

    private val PALETTE = intArrayOf(
        0xFF6E9E4B.toInt(), // vert
        0xFF4B79A1.toInt(), // bleu
        0xFFB4794C.toInt(), // ocre
        0xFF8E6BA8.toInt(), // violet
        0xFFC15B5B.toInt(), // rouge
        0xFF4C9E97.toInt()  // sarcelle
    )

    fun create(
        context: Context,
        name: String?,
        photoUri: String?,
        sizePx: Int
    ): Bitmap {
        // sizePx must be positive or createBitmap throws; the result is always a square of that
        // size with transparent corners.
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val half = sizePx / 2f

        val photo = photoUri?.let { loadSquared(context, it, sizePx) }
        if (photo != null) {
            val shader = BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            // With CLAMP the shader draws the photo from the origin with no scaling, which is why
            // loadSquared already returns it at exactly sizePx.
            canvas.drawCircle(half, half, half, paint)
            return out
        }

        // Fallback : disque + initiales
        paint.color = colorFor(name)
        canvas.drawCircle(half, half, half, paint)

        val initials = initialsOf(name)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Letters are 40% of the avatar edge, e.g. 48 px on a 120 px avatar.
            textSize = sizePx * 0.40f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Centres the text vertically: ascent is negative, so for ascent -36 and descent 10 at
        // half 60 the baseline falls at 73.
        val textY = half - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(initials, half, textY, textPaint)
        return out
    }

    internal fun colorFor(name: String?): Int {
        // A null name hashes as "?", so every unnamed contact gets the same colour. Int.MIN_VALUE
        // stays negative after negation and would give a negative index.
        val key = (name ?: "?").hashCode().let { if (it < 0) -it else it }
        return PALETTE[key % PALETTE.size]
    }

    private fun loadSquared(context: Context, uriStr: String, sizePx: Int): Bitmap? {
        val raw = try {
            context.contentResolver.openInputStream(Uri.parse(uriStr))
                ?.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        } ?: return null

        return try {
            val edge = minOf(raw.width, raw.height)
            // Crops the centre: a 400×300 photo keeps 300×300 starting at x=50.
            val sx = (raw.width - edge) / 2
            val sy = (raw.height - edge) / 2
            // The crop is scaled to sizePx in one draw, with filtering to smooth the downscale.
            val square = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val cv = Canvas(square)
            cv.drawBitmap(
                raw,
                Rect(sx, sy, sx + edge, sy + edge),
                Rect(0, 0, sizePx, sizePx),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            square
        } catch (_: Exception) {
            null
        }
    }
}
