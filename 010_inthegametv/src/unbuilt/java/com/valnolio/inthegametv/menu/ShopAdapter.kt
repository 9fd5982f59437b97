/*
 * Shows products in a RecyclerView as cards with a title, a description, an action label and an
 * image that Picasso loads from the resource base URL joined with each product's image path.
 * onCreateViewHolder inflates each card and applies the right-to-left shaping, while
 * onBindViewHolder fills in the texts, sets the click and focus listeners, applies the remote font
 * and the design's button colour, and sets text and layout direction. A click reports the bound
 * position to the listener, and focus swaps the card background and shows the purchase row.
 * updateData replaces the contents of the list the adapter reads from.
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

// RecyclerView Adapter Class
class ShopAdapter(
        private val list: ArrayList<Product>,
        val resourceBaseUrl: String,
        val listener: ShopAdapterListener,
        private val designInfo: DesignInfo?,
        private val font: Font?,
        private val lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<ShopAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val photoView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_shop, parent, false)
        // The 4dp corner radius becomes Math.round(4 * density) pixels, for example 12 px at
        // density 3.0.
        val holder = ViewHolder(photoView)

        // Round only the image corners on the outer edge, mirrored for RTL
        holder.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel =
            if (Translation.isRTL()) holder.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel.toBuilder()
                .setBottomRightCornerSize(convertDpToPixel(parent.context, 4)
                        .toFloat()).setTopRightCornerSize(convertDpToPixel(parent.context, 4).toFloat())
                .build()
            else holder.itemView.findViewById<ShapeableImageView>(R.id.photoView).shapeAppearanceModel.toBuilder()
                .setBottomLeftCornerSize(convertDpToPixel(parent.context, 4)
                        .toFloat()).setTopLeftCornerSize(convertDpToPixel(parent.context, 4)
                        .toFloat()).build()

        // In right-to-left mode the purchase icon is flipped horizontally, so it points the other
        // way.
        if (Translation.isRTL())
            holder.itemView.findViewById<ImageView>(R.id.iconPurchase).scaleX = -1f

        return holder
    }

    /**
     * Each bind resets state a recycled view may still carry: the texts, the hidden purchase row
     * and both listeners are set again.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product: Product = list.get(position)

        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = product?.name
        holder.itemView.findViewById<TextView>(R.id.tvSubtitle).text = product?.description
        holder.itemView.findViewById<TextView>(R.id.tvPurchase).text = product?.actionBtnText
        // INVISIBLE rather than GONE keeps the row's space, so the card's height stays the same
        // when focus shows it.
        holder.itemView.findViewById<LinearLayout>(R.id.purchaseContainer).visibility = View.INVISIBLE

        // A null or blank image path skips loading.
        product.image?.let {
            if (it.isNotBlank()) {
                // The trailing slash is removed before joining, so "base/" and "/img.png" give
                // "base/img.png".
                var imgURL = resourceBaseUrl.removeSuffix("/")

                imgURL += product.image

                Picasso.get().load(imgURL).into(holder.itemView.findViewById<ImageView>(R.id.photoView))
            }
        }

        // Passes the clicked view and the position this holder was bound with.
        holder.itemView.setOnClickListener {
            listener.didSelectview(it, position)
        }

        // Focus, for example from D-pad navigation, switches the card to the focused background
        // and reveals the purchase row, and losing focus undoes both.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val drawableID =  if (hasFocus) R.drawable.item_background_focused;
                else R.drawable.item_background;

            holder.itemView.findViewById<LinearLayout>(R.id.itemContainer).background = holder.itemView.context.getDrawable(drawableID)
            holder.itemView.findViewById<LinearLayout>(R.id.purchaseContainer).visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        }

        applyFont(holder)

        // Only a non-blank colour string is used, and Color.parseColor throws
        // IllegalArgumentException if it cannot parse it.
        designInfo?.defaultButton?.backgroundColor?.let {
            if (it.isNotBlank()){
                val btnColor = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
                holder.itemView.findViewById<TextView>(R.id.tvPurchase).setTextColor(btnColor)
                holder.itemView.findViewById<ImageView>(R.id.iconPurchase).imageTintList = ColorStateList.valueOf(btnColor)
            }
        }

        // Direction is set on every bind, so a recycled view follows the current
        // Translation.isRTL() result.
        if (Translation.isRTL()) {
            holder.itemView.textDirection = View.TEXT_DIRECTION_RTL
            holder.itemView.layoutDirection = RecyclerView.LAYOUT_DIRECTION_RTL
        } else {
            holder.itemView.textDirection = View.TEXT_DIRECTION_LTR
            holder.itemView.layoutDirection = RecyclerView.LAYOUT_DIRECTION_LTR
        }
    }

    inner class ViewHolder(view: View) :
            RecyclerView.ViewHolder(view)

    /**
     * Passes the title, subtitle and purchase text views to RemoteFontManager, together with the
     * design's font family, the font, the base URL and the lifecycle owner.
     */
    private fun applyFont(holder: ViewHolder) {
        val fontTextViews :List<TextView> = listOf(
            holder.itemView.findViewById<TextView>(R.id.tvTitle),
            holder.itemView.findViewById<TextView>(R.id.tvSubtitle),
            holder.itemView.findViewById<TextView>(R.id.tvPurchase)
        )

        RemoteFontManager.applyFont(fontTextViews, lifecycleOwner, designInfo?.character?.fontFamily, font, resourceBaseUrl, false)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    interface ShopAdapterListener {
        fun didSelectview(view: View?, index: Int)
    }

    /**
     * Changes the ArrayList given to the constructor in place, so the caller holding that list
     * sees the new contents too.
     */
    fun updateData(newList: List<Product>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)

        notifyDataSetChanged()
    }

    /**
     * The result is rounded, so 4dp at density 2.625 gives 10.5, which rounds to 11 px.
     */
    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val density = context.applicationContext.resources.displayMetrics.density
        return Math.round(dp * density)
    }
}
