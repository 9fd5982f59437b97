/*
 * Binds Avatar items into a RecyclerView, using the cheer or avatar item layout chosen by
 * isCheers. Each bind loads the item's thumbnail through a Picasso Target kept on the holder,
 * shrinks the bitmap with resizeDown and sets it on avatarView on the UI thread. A click marks the
 * item selected (except for cheers) and passes the view and bound position to the listener. When
 * designInfo gives a default button background color, the item gets a state-list background whose
 * focused and selected states use a ring stroked in that color.
 */
package com.valnolio.inthegametv.menu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.resizeDown

/**
 * The adapter keeps the passed ArrayList itself and updateData clears and refills it in place, so
 * the caller's list changes too.
 */
class AvatarAdapter internal constructor(
    private val list:ArrayList<Avatar>,
    val designInfo: DesignInfo?,
    val resourceBaseURL:String,
    val listener:AvatarAdapterListener,
    val isCheers:Boolean
        ) : RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {
    
    interface AvatarAdapterListener{
        fun didSelectview( view:View?, index:Int)
    }
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * Picasso keeps only a weak reference to a Target, so the holder holds it strongly until
         * the bitmap arrives; each bind replaces it.
         */
        var imageTarget:Target? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutID = if( isCheers) R.layout.item_cheer else R.layout.item_avatar
        return ViewHolder( LayoutInflater.from(parent.context)
            .inflate(layoutID, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // A null or blank thumbnail starts no load and leaves avatarView's current image as it is.
        if( item.thumbnail.isNullOrBlank() == false) {
            val imgURL = resourceBaseURL.removeSuffix("/") + item.thumbnail

            holder.imageTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                    Log.d(this::class.simpleName, "Did load image")

                    val context = holder.itemView.context ?: return
                    // If the bitmap is null or resizeDown returns null, the callback ends without
                    // touching the view.
                    val newBitmap = bitmap?.resizeDown(20, context ) ?: return
                    (context as? Activity)?.runOnUiThread {
                        holder.itemView.findViewById<ImageView>(R.id.avatarView)?.setImageBitmap(newBitmap)
                    }

                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }

            Picasso.get().load(imgURL).into(holder.imageTarget!!)
        }


        // position is captured at bind time, so the listener gets the index the item had when it
        // was last bound.
        holder.itemView.setOnClickListener{
            // Cheer items never enter the selected state; nothing in this adapter clears it once
            // set.
            if( isCheers == false) it.setSelected(true)
            listener.didSelectview(it,position)
        }
        designInfo?.defaultButton?.backgroundColor?.let {
            if( it.isNullOrBlank() == false) {
                // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
                // a malformed color fails the bind.
                val numericColor = Color.parseColor(it)


                // Layer 0 of the focused drawable gets a 1 dp stroke in the design color; if that
                // layer is not a GradientDrawable, the as? cast skips the recoloring.
                var avatarFocus = holder.itemView.resources.getDrawable(R.drawable.item_circle_focused, null) as LayerDrawable
                val avatarNormal = holder.itemView.resources.getDrawable(R.drawable.item_circle_background, null)
                (avatarFocus.getDrawable(0) as? GradientDrawable)?.setStroke(1.dpToPixel(holder.itemView.context), numericColor)


                // A StateListDrawable uses the first entry whose states all match, so focused is
                // checked before selected, and the empty state set must come last as the fallback.
                val avatarRes = StateListDrawable()
                avatarRes.addState(intArrayOf(android.R.attr.state_focused), avatarFocus)
                avatarRes.addState(intArrayOf(android.R.attr.state_selected), avatarFocus)
                avatarRes.addState(intArrayOf(), avatarNormal)
                holder.itemView.background = avatarRes
            }
        }
    }

    override fun getItemCount() = list.size


    /**
     * Each notifyDataSetChanged redraws everything; only the second one reflects the new contents,
     * in newList's order.
     */
    fun updateData( newList: List<Avatar>) {
            list.clear()
            notifyDataSetChanged()
            list.addAll(newList)
            notifyDataSetChanged()
        }
}
