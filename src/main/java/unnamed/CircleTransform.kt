/*
 * Crops the source to its centred square and recycles the source when a new bitmap came back. It
 * then paints that square through a clamped shader as a circle on a new ARGB bitmap, so the
 * corners outside the circle stay transparent.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops the image to the largest centred circle.
 */
class CircleTransform(private val context: Context) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // For a 300×200 source, size is 200, x is 50 and y is 0, so the middle 200×200 square is
        // kept.
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // Picasso expects the source to be recycled when another bitmap is returned.
        if (squared != source) {
            source.recycle()
        }

        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        // When the source was already square, squared is the source itself, so this line is what
        // recycles it; the returned result is always a different bitmap.
        squared.recycle()
        return result
    }

    override fun key(): String {
        return "circle"
    }
}
