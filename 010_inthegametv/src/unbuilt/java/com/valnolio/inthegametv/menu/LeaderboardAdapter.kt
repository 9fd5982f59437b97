/*
 * Shows leaderboard entries as rows with a rank, a name, a formatted credit total and an optional
 * remote icon, all drawn from a mutable list that updateData replaces in place. The holder keeps
 * no view references, so onBindViewHolder looks up each child by id on every bind. Each bind
 * resets everything a recycled row might still carry: the icon, the focus listener, the font, the
 * points colour and the name direction. Styling comes from the optional DesignInfo and Font given
 * at construction, and fonts load through RemoteFontManager tied to the lifecycle owner.
 */
package com.valnolio.inthegametv.menu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.LeaderboardItem
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import java.text.DecimalFormat

class LeaderboardAdapter(
    private val list: ArrayList<LeaderboardItem>,
    val resourceBaseUrl: String,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val lifecycleOwner: LifecycleOwner,
) :
    RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // The rank is the position plus one, so row 0 shows 1; it comes from list order, not from
        // any field on the item.
        holder.itemView.findViewById<TextView>(R.id.tvRank).text = position.inc().toString()
        holder.itemView.findViewById<TextView>(R.id.tvName).text = item.name

        // Keeps grouping separators and at most one decimal, e.g. 1234.56 shows as 1,234.6 and
        // 1000 as 1,000 in an English default locale.
        val formatter = DecimalFormat("#,##0.#")
        val pointString = formatter.format(item.amount_of_credits_won)
        holder.itemView.findViewById<TextView>(R.id.tvPoints).text =
            pointString

        val iconView = holder.itemView.findViewById<ImageView>(R.id.iconView)
        // Cancelling any pending load and clearing the image stops a recycled row from showing the
        // previous item's icon, or having it arrive late, when this item has no thumbnail.
        Picasso.get().cancelRequest(iconView)
        iconView.setImageDrawable(null)
        item.thumbnail?.let { thumbnail ->

            if (thumbnail.isNotBlank()) {
                // Only the base's trailing slash is stripped, so the thumbnail path must supply
                // its own leading one: base "cdn/" with "/a.png" gives "cdn/a.png".
                val resourceFilterUrl = this.resourceBaseUrl.removeSuffix("/") + thumbnail
                Picasso.get()
                    .load(resourceFilterUrl)
                    .into(holder.itemView.findViewById<ImageView>(R.id.iconView))
            }
        }

        // Swaps the row background between focused and normal drawables as focus moves; each bind
        // replaces the previous listener.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val drawableID =
                if (hasFocus) R.drawable.item_background_focused else R.drawable.item_background
            holder.itemView.findViewById<LinearLayout>(R.id.itemContainer).background =
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    drawableID
                )
        }

        applyFont(holder)

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
        // non-blank but malformed value makes the bind fail.
        if (!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()) {
            val backgroundColor = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
            holder.itemView.findViewById<TextView>(R.id.tvPoints)
                .setTextColor(backgroundColor)
        }
        // Both directions are set explicitly because a recycled row keeps whatever direction its
        // previous bind gave it.
        if (Translation.isRTL()) {
            holder.itemView.findViewById<TextView>(R.id.tvName).textDirection =
                View.TEXT_DIRECTION_RTL
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvName).textDirection =
                View.TEXT_DIRECTION_LTR
        }
    }

    private fun applyFont(holder: ViewHolder) {
        RemoteFontManager.applyFont(
            listOf(
                holder.itemView.findViewById<TextView>(R.id.tvRank),
                holder.itemView.findViewById<TextView>(R.id.tvName),
                holder.itemView.findViewById<TextView>(R.id.tvPoints),
            ),
            lifecycleOwner,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )
    }

    override fun getItemCount() = list.size

    /**
     * Each notifyDataSetChanged makes RecyclerView rebind every visible row. addAll copies the
     * elements, so later changes to newList do not show up here.
     */
    fun updateData(newList: List<LeaderboardItem>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }

}
