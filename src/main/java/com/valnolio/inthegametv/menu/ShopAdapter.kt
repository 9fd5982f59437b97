/*
 * Shows products as rows with a title, a description, an action label and an image that Picasso
 * loads from the resource base URL. Direction-dependent setup happens once per view in
 * onCreateViewHolder: it rounds the image corners on the leading side and mirrors the purchase
 * icon for right-to-left languages. onBindViewHolder fills in the item's content and resets the
 * image. It also wires focus to show the purchase area and reports clicks through the listener
 * with the bound position. updateData refills the ArrayList given to the constructor in place.
 */
package com.valnolio.inthegametv.menu

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation

class ShopAdapter(
    private val list: ArrayList<Product>,
    val resourceBaseUrl: String,
    val listener: ShopAdapterListener,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val lifecycleOwner: LifecycleOwner,
) : RecyclerView.Adapter<ShopAdapter.ViewHolder>() {

    /**
     * Receives the clicked row view and the list position it had when it was bound.
     */
    interface ShopAdapterListener {
        fun didSelectview(view: View?, index: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shop, parent, false)
        val vh = ViewHolder(itemView)
        /**
         * Four dp converted to pixels; at a density of 2.0 this is 8 px.
         */
        val cornerRadius = convertDpToPixel(parent.context, 4).toFloat()
        /**
         * Rounds only the two corners on the start side: the right side when right-to-left, the
         * left side otherwise. This is decided once, when the holder is created.
         */
        vh.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel =
            if (Translation.isRTL())
                vh.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel.toBuilder()
                    .setBottomRightCornerSize(cornerRadius)
                    .setTopRightCornerSize(cornerRadius)
                    .build()
            else vh.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel.toBuilder()
                .setBottomLeftCornerSize(cornerRadius)
                .setTopLeftCornerSize(cornerRadius)
                .build()

        /**
         * Flips the icon horizontally for right-to-left. It is only set, never reset, so it relies
         * on the direction being the same when the holder was created.
         */
        if (Translation.isRTL()) {
            vh.itemView.findViewById<ImageView>(R.id.iconPurchase).scaleX = -1f
        }

        return vh
    }

    override fun onBindViewHolder(holder: ShopAdapter.ViewHolder, position: Int) {
        val currentItem = list[position]

        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = currentItem.name
        holder.itemView.findViewById<TextView>(R.id.tvSubtitle).text = currentItem.description
        holder.itemView.findViewById<TextView>(R.id.tvPurchase).text = currentItem.actionBtnText
        // Hidden until the row gains focus; INVISIBLE keeps its space, so the row height does not
        // jump.
        holder.itemView.findViewById<LinearLayout>(R.id.purchaseContainer).visibility = View.INVISIBLE

        val photoView = holder.itemView.findViewById<ImageView>(R.id.photoView)
        // Cancels any load still running for the item this recycled view showed before and clears
        // the old picture, so it cannot appear on the new item.
        Picasso.get().cancelRequest(photoView)
        photoView.setImageDrawable(null)
        currentItem.image?.takeIf { it.isNotBlank() }?.let {

            // Only a trailing slash is removed from the base and the path is appended unchanged;
            // for example, "res/" and "/p.png" give "res/p.png".
            var imageUrl = resourceBaseUrl.removeSuffix("/") + currentItem.image

            Picasso.get().load(imageUrl).into(holder.itemView.findViewById<ImageView>(R.id.photoView))
        }

        // Passes the position captured at bind time, not one looked up at click time.
        holder.itemView.setOnClickListener { view ->
            listener.didSelectview(view, position)
        }

        // On focus, switches to the highlighted background and shows the purchase area; on losing
        // focus, both are reverted.
        holder.itemView.setOnFocusChangeListener { view, b ->
            val drawableID =
                if (b) R.drawable.item_background_focused else R.drawable.item_background
            holder.itemView.findViewById<LinearLayout>(R.id.itemContainer).background =
                holder.itemView.context.getDrawable(drawableID)

            holder.itemView.findViewById<LinearLayout>(R.id.purchaseContainer).visibility =
                if (b) View.VISIBLE else View.INVISIBLE
        }

        applyFont(holder)

        // Tints the action text and icon with the design's button colour; a malformed colour
        // string makes Color.parseColor throw.
        designInfo?.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let {
            val color = Color.parseColor(it)
            holder.itemView.findViewById<TextView>(R.id.tvPurchase).setTextColor(color)
            holder.itemView.findViewById<ImageView>(R.id.iconPurchase).imageTintList =
                ColorStateList.valueOf(color)
        }

        // Sets both text and layout direction so the whole row mirrors, and resets them on every
        // bind for recycled views.
        if (Translation.isRTL()) {
            holder.itemView.textDirection = View.TEXT_DIRECTION_RTL
            holder.itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            holder.itemView.textDirection = View.TEXT_DIRECTION_LTR
            holder.itemView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    private fun applyFont(holder: ViewHolder) {
        val views = listOf<TextView>(
            holder.itemView.findViewById(R.id.tvTitle),
            holder.itemView.findViewById(R.id.tvSubtitle),
            holder.itemView.findViewById(R.id.tvPurchase),
        )

        // Apply font using remote font loading
        val fontFamily = designInfo?.character?.fontFamily
        RemoteFontManager.applyFont(views, lifecycleOwner, fontFamily, font, resourceBaseUrl, false)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Clears and refills the constructor's list in place, then redraws all rows; the caller's list
     * changes with it.
     */
    fun updateData(newList: List<Product>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; for example, 4 dp at
     * density 2.625 is 10.5, which rounds to 11.
     */
    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val density: Float = context.applicationContext.resources.displayMetrics.density
        val pixels = density * dp
        return Math.round(pixels)
    }

}
