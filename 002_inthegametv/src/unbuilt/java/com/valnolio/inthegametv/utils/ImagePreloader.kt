/*
 * Starts Picasso downloads of a design's background logo and background image so later loads can
 * be served from Picasso's cache. Each URL is built from the base URL without a trailing slash
 * plus the design's path. Each Target is kept in a field while loading and cleared when the bitmap
 * arrives.
 */
package com.valnolio.inthegametv.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.network.DesignInfo

class ImagePreloader {
  /**
   * Picasso keeps only weak references to Targets, so these fields keep the callbacks alive until
   * the load finishes.
   */
  private var iconTarget: Target? = null
  private var backgroundTarget: Target? = null

  fun preload(info: DesignInfo?, imageBaseURL: String) {
    if (info?.backgroundLogo != null) {
      val iconUrl = imageBaseURL.removeSuffix("/").plus(info.backgroundLogo)
      iconTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
          // Once the bitmap is loaded, clearing the field lets the target be collected. After a
          // failure, the target stays referenced until the next preload replaces it.
          iconTarget = null
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

      }
      Picasso.get().load(iconUrl).into(iconTarget!!)
    }
    if (info?.backgroundImage != null) {
      val backgroundUrl = imageBaseURL.removeSuffix("/").plus(info.backgroundImage)
      backgroundTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
          backgroundTarget = null
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }

      }
      Picasso.get().load(backgroundUrl).into(backgroundTarget!!)
    }
  }

}
