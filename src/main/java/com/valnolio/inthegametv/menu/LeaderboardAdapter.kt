/*
 * Binds leaderboard entries to RecyclerView rows, showing a rank taken from list position, the
 * name, the formatted credits and an optional thumbnail loaded through Picasso. Each bind also
 * sets the focus highlight, the remote font, the points colour from design info and the name's
 * text direction. The adapter keeps the ArrayList it is given and changes it in place when
 * updateData runs.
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
import java.util.ArrayList

/**
 * The list is held by reference and is cleared and refilled by updateData, so the caller's list
 * changes with it.
 */
class LeaderboardAdapter(private val list: ArrayList<LeaderboardItem>,
                         val resourceBaseUrl: String,
                         private val designInfo: DesignInfo?,
                         private val font: Font?,
                         private val lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = list[position]
        // The rank is position plus one, so the list must already be in rank order; the first
        // entry shows 1.
        holder.itemView.findViewById<TextView>(R.id.tvRank).text = (position + 1).toString()
        holder.itemView.findViewById<TextView>(R.id.tvName).text = current.name

        // Formats with grouping and at most one decimal place, so 12345.67 shows as 12,345.7 and
        // 5.0 shows as 5, with separators set by the default locale.
        val pointString = DecimalFormat("#,##0.#").format(current.amount_of_credits_won)
        holder.itemView.findViewById<TextView>(R.id.tvPoints).text = pointString

        if (!current.thumbnail.isNullOrBlank()) {
            // Any trailing slash is removed from the base before appending, so a thumbnail path
            // that starts with a slash gives exactly one slash between the two parts.
            val url = "${resourceBaseUrl.removeSuffix("/")}${current.thumbnail}"
            Picasso.get().load(url).into(holder.itemView.findViewById<ImageView>(R.id.iconView))
        } else {
            val iconView = holder.itemView.findViewById<ImageView>(R.id.iconView)
            // Rows are recycled, so a load still pending from the row's earlier item is cancelled
            // and the old image cleared.
            Picasso.get().cancelRequest(iconView)
            iconView.setImageDrawable(null)
        }

        // Replaced on every bind; it swaps the row background between the focused and normal
        // drawables.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val drawableID = if (hasFocus) R.drawable.item_background_focused else R.drawable.item_background
            holder.itemView.findViewById<LinearLayout>(R.id.itemContainer).background = ContextCompat.getDrawable(holder.itemView.context, drawableID)
        }

        applyFont(holder)

        // Points take the default button's background colour when one is set; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        if(!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()){
            val color = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
            holder.itemView.findViewById<TextView>(R.id.tvPoints).setTextColor(color)
        }

        // RTL/LTR check
        if( Translation.isRTL() ) {
            holder.itemView.findViewById<TextView>(R.id.tvName).textDirection = View.TEXT_DIRECTION_RTL
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvName).textDirection = View.TEXT_DIRECTION_LTR
        }
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v)

    private fun applyFont(holder: ViewHolder){
        val list = listOf(
            holder.itemView.findViewById<TextView>(R.id.tvRank),
            holder.itemView.findViewById(R.id.tvName),
            holder.itemView.findViewById(R.id.tvPoints),
        )

        /**
         * The same font settings go to all three text views on every bind.
         */
        RemoteFontManager.applyFont(list, lifecycleOwner, designInfo?.character?.fontFamily, font, resourceBaseUrl, false)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Clears and refills the shared list in place and notifies after each step; a full data-set
     * change redraws every row without item animations.
     */
    fun updateData(newList: List<LeaderboardItem>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }

}
