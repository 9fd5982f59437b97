/*
 * Shows a list of Avatar items as selectable circular tiles, using the cheer layout or the avatar
 * layout depending on isCheers. Each bind starts a Picasso load of the thumbnail into a Target
 * kept on the ViewHolder, shrinks the bitmap and sets it on the avatarView on the UI thread. A
 * click reports the bound position to the listener. When the design info has a button colour, the
 * tile gets a focus/selected ring drawn in that colour. updateData replaces the contents of the
 * shared list in place.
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
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.resizeDown

/**
 * The ArrayList passed in is cleared and refilled by updateData, so the caller's list changes with
 * it.
 */
class AvatarAdapter(private val list: ArrayList<Avatar>, val designInfo: DesignInfo?, val resourceBaseURL: String, val listener: AvatarAdapterListener, val isCheers: Boolean): RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarAdapter.ViewHolder {
        // isCheers is fixed for the adapter, so every row uses the same layout.
        val layoutID = if (isCheers) R.layout.item_cheer else R.layout.item_avatar
        val v = LayoutInflater.from(parent.context).inflate(layoutID, parent, false)
        return ViewHolder(v);
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val avatar = list[position]
        if (!avatar.thumbnail.isNullOrBlank()) {
            // A trailing slash on the base is dropped before the thumbnail path is appended, so
            // base "res/" and thumbnail "/a.png" give "res/a.png".
            val url = "${resourceBaseURL.removeSuffix("/")}${avatar.thumbnail}"
            // The holder field keeps the Target reachable while the load runs; binding the holder
            // again replaces it with a new one.
            holder.imageTarget = object : com.squareup.picasso.Target {
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {

                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d(this::class.simpleName, "Did load image")
                    // A holder whose view has no context drops the loaded bitmap.
                    val context = holder.itemView.context ?: return
                    val resized = bitmap?.let {
                        it.resizeDown(20, context)
                    } ?: return
                    (context as? Activity)?.runOnUiThread {
                        holder.itemView.findViewById<ImageView>(R.id.avatarView)?.setImageBitmap(resized)
                    }
                }
            }

            Picasso.get().load(url).into(holder.imageTarget!!)
        }

        holder.itemView.setOnClickListener {
            // Only avatar tiles take the selected state, and nothing in this adapter clears it
            // again.
            if (!isCheers) {
                it.isSelected = true
            }
            // The position is the one captured at bind time, not read again at click time.
            listener.didSelectview(it, position)
        }

        // Without a colour string, the background from the layout is left as it is.
        val focusStr = designInfo?.defaultButton?.backgroundColor
        if (!focusStr.isNullOrBlank()) {
            // Color.parseColor throws on a string it cannot parse, so a malformed colour fails the
            // bind.
            val color = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)

            val focused = holder.itemView.resources.getDrawable(R.drawable.item_circle_focused, null) as LayerDrawable
            val dark = holder.itemView.resources.getDrawable(R.drawable.item_circle_background, null)

            (focused.getDrawable(0) as? GradientDrawable)?.setStroke(dpToPixel(1, holder.itemView.context), color)
            // StateListDrawable uses the first state that matches. The empty state set matches
            // everything, so it has to be added last; placed first, the focused ring would never
            // show.
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focused)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), focused)
            stateListDrawable.addState(intArrayOf(), dark)

            holder.itemView.background = stateListDrawable
        }
    }

    override fun getItemCount(): Int = list.size

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var imageTarget: com.squareup.picasso.Target? = null
    }

    interface AvatarAdapterListener {
        fun didSelectview(view: View?, index: Int)
    }

    /**
     * The adapter is notified once when the list is empty and again after it is refilled.
     */
    fun updateData(newList: List<Avatar>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
