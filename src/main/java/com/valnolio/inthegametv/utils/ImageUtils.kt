package com.valnolio.inthegametv.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.network.ITGEnvironment

object ImageUtils {
    private val loading = mutableSetOf<Target>()

    // Callers also write ImageUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("setBackgroundImageOf") fun setBackgroundImage(view: View, backgroundImageSrc: String?, itgEnvironment: ITGEnvironment) = view.setBackgroundImage(backgroundImageSrc, itgEnvironment)
    @JvmName("loadImageAsBitmapOf") fun loadImageAsBitmap(url: String, itgEnvironment: ITGEnvironment? = null, onReady: (Bitmap?) -> Unit) = url.loadImageAsBitmap(itgEnvironment, onReady)

    /**
     * Setzt ein Bitmap als Hintergrund einer View über Picasso
     */
    fun View.setBackgroundImage(
        backgroundImageSrc: String?,
        itgEnvironment: ITGEnvironment,
    ) {
        // The background changes only on success. On failure the view keeps its current one.
        Picasso.get()
            .load(itgEnvironment.prepareImageUrl(backgroundImageSrc))
            .into(object : Target {
                init { loading.add(this) }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    loading.remove(this)
                    // Wrapping with the view's resources gives the drawable the display density.
                    background = BitmapDrawable(resources, bitmap)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    loading.remove(this)
                    // No need to handle failure; background remains unchanged
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    // No need to handle preparation
                }
            })
    }

    /**
     * Lädt ein Bitmap mit Picasso und ruft im Erfolg-/Fehlerfall einen Callback auf
     */
    fun String.loadImageAsBitmap(
        itgEnvironment: ITGEnvironment? = null,
        onReady: (Bitmap?) -> Unit,
    ) {
        // Without an environment the string is loaded as given. onReady gets the bitmap, or null
        // on failure. Picasso holds a Target weakly, so it is kept here until it has answered.
        Picasso.get()
            .load(itgEnvironment?.prepareImageUrl(this) ?: this)
            .into(object : Target {
                init { loading.add(this) }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    loading.remove(this)
                    onReady(bitmap)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    loading.remove(this)
                    onReady(null)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    // No need to handle preparation
                }
            })
    }
}
