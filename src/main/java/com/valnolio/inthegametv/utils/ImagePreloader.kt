/*
 * Warms Picasso for a design's logo and background images; the bitmaps are discarded, so later
 * requests for the same URLs can be answered from Picasso's caches. Each request goes into an
 * anonymous Target stored in a field, which keeps it referenced while Picasso works, and the
 * Target clears that field when its bitmap arrives. The generic background is skipped when
 * isTV(context) is false and a non-blank mobile variant exists, while the mobile variants are
 * requested whenever present.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.menu.isTV
import com.valnolio.inthegametv.network.DesignInfo

class ImagePreloader {

    /**
     * Picasso holds a Target only weakly, so these fields keep each load alive; a failed load
     * leaves its Target here until the next preload replaces it.
     */
    private var iconTarget: Target? = null
    private var backgroundTarget: Target? = null
    private var backgroundPortraitTarget: Target? = null
    private var backgroundLandscapeTarget: Target? = null

    /**
     * Each URL is the base minus one trailing slash followed directly by the image path, so the
     * path needs its own leading slash: "cdn/" and "/logo.png" give "cdn/logo.png". A null design
     * loads nothing.
     */
    fun preload(
        design: DesignInfo?,
        resourceBaseURL: String,
        context: Context,
    ) {

        // ICON
        design?.logoImage?.let { logoImage ->

            val imageUrl = "${resourceBaseURL.removeSuffix("/")}${logoImage}"
            iconTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    iconTarget = null
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get()
                .load(imageUrl)
                .into(iconTarget!!)
        }

        // BACKGROUND
        val isTv = isTV(context)
        // Blank mobile paths count as absent here, so a design whose mobile entries are all blank
        // still gets its generic background preloaded.
        val mobilePortrait = design?.backgroundImageMobilePortrait?.takeIf { it.isNotBlank() }
        val mobileLandscape = design?.backgroundImageMobileLandscape?.takeIf { it.isNotBlank() }
        val hasMobileLandscapeOrPortraitBackground = !mobilePortrait.isNullOrBlank() || !mobileLandscape.isNullOrBlank()
        design?.backgroundImage?.let { backgroundImage ->
            if (isTv || !hasMobileLandscapeOrPortraitBackground) {
            val imageUrl = "${resourceBaseURL.removeSuffix("/")}${backgroundImage}"
            backgroundTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    backgroundTarget = null
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get()
                .load(imageUrl)
                .into(backgroundTarget!!)
            }
        }
        // Requested on every device type, and this check does not skip a blank path.
        design?.backgroundImageMobileLandscape?.let { backgroundImageMobileLandscape ->
            val imageUrl = "${resourceBaseURL.removeSuffix("/")}${backgroundImageMobileLandscape}"
            backgroundLandscapeTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    backgroundLandscapeTarget = null
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get()
                .load(imageUrl)
                .into(backgroundLandscapeTarget!!)
        }
        design?.backgroundImageMobilePortrait?.let { backgroundImageMobilePortrait ->
            val imageUrl = "${resourceBaseURL.removeSuffix("/")}${backgroundImageMobilePortrait}"
            backgroundPortraitTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    backgroundPortraitTarget = null
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.get()
                .load(imageUrl)
                .into(backgroundPortraitTarget!!)
        }
    }
}
