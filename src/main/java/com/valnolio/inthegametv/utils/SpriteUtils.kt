package com.valnolio.inthegametv.utils

import android.graphics.Bitmap
import com.valnolio.inthegametv.network.ITGEnvironment

object SpriteUtils {
    // Callers also write SpriteUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("prepareSlicesOf") fun prepareSlices(url: String, itgEnvironment: ITGEnvironment? = null, rectangleWidthSize: Int, margin: Int = 0, rectangleHeightSize: Int? = null, onReady: (List<Bitmap>) -> Unit) =
        url.prepareSlices(itgEnvironment, rectangleWidthSize, margin, rectangleHeightSize, onReady)
    @JvmName("recycleSpritesOf") fun recycleSprites(sprites: MutableList<Bitmap>) = sprites.recycleSprites()

    /**
     * Drops the frames on pause without recycling them, since a slip may still show one.
     */
    fun resetTimerSlices(slices: MutableList<Bitmap>) = slices.clear()

    /**
     * If recycle throws partway through, clear is skipped and the list keeps every bitmap,
     * including ones already recycled.
     */
    fun MutableList<Bitmap>.recycleSprites() {
        try {
            forEach { it.recycle() }
            clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun String.prepareSlices(
        itgEnvironment: ITGEnvironment? = null,
        rectangleWidthSize: Int,
        margin: Int = 0,
        rectangleHeightSize: Int? = null,
        onReady: (List<Bitmap>) -> Unit
    ) {
        // A failed load gives onReady an empty list.
        ImageUtils.loadImageAsBitmap(this, itgEnvironment) { bitmap ->
            onReady(
                if (bitmap == null)
                    emptyList()
                else
                    bitmap.splitImage(rectangleWidthSize, margin, rectangleHeightSize)
            )
        }
    }

    /**
     * Cuts a horizontal strip into frames, each padded by margin on both sides. For width 330,
     * size 100 and margin 5, the step is 110 and the count is 335/110 = 3, at x = 5, 115 and 225.
     */
    fun Bitmap.splitImage(
        rectangleWidthSize: Int,
        margin: Int = 0,
        rectangleHeightSize: Int? = null
    ): List<Bitmap> {
        val chunkedImage: MutableList<Bitmap> = ArrayList()
        val step = rectangleWidthSize + margin + margin
        for (i in 0 until (width + margin) / step) {
            val chunk = Bitmap.createBitmap(
                this, (i * step + margin).coerceAtMost(width),
                0, rectangleWidthSize, (rectangleHeightSize ?: rectangleWidthSize).coerceAtMost(height)
            )
            chunkedImage.add(chunk)
        }
        return chunkedImage
    }
}
