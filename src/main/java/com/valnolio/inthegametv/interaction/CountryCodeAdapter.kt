/*
 * Shows a filterable list of countries as code and name rows and reports taps to a callback. The
 * adapter keeps the full list it was given and pushes filtered copies through ListAdapter, whose
 * differ matches rows by code. Each bind sets both texts, then restyles them with the remote font
 * and an optional text color.
 */
package com.valnolio.inthegametv.interaction

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Country
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager

class CountryCodeAdapter(
    private val list: List<Country>,
    private val lifecycleOwner: LifecycleOwner,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val resourceBaseURL: String,
    private val onClickListener: (Country) -> Unit,
) : ListAdapter<Country, CountryCodeAdapter.ViewHolder>(DIFFER) {

    /**
     * The initial list is submitted at construction, so rows appear without a separate call, and
     * stable ids come from getItemId.
     */
    init {
        submitList(list)
        setHasStableIds(true)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var tvCode: TextView = view.findViewById(R.id.tvCode)
        var tvName: TextView = view.findViewById(R.id.tvName)

        private val textViews: List<TextView> = listOf(tvCode, tvName)

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or not yet laid
                // out, so such taps are ignored rather than indexing currentList with -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) onClickListener(currentList[position])
            }
        }

        fun applyDesign() {
            RemoteFontManager.applyFont(
                textViews,
                lifecycleOwner,
                designInfo?.character?.fontFamily,
                font,
                resourceBaseURL
            )
            // A missing or blank color keeps the layout's text color, and parseColor throws
            // IllegalArgumentException on an unrecognized string.
            designInfo?.character?.textColor?.let { textColorStr ->
                if (textColorStr.isNotBlank()) {
                    val textColor = Color.parseColor(textColorStr)
                    textViews.forEach { it.setTextColor(textColor) }
                }
            }
        }
    }

    /**
     * Ids come from the hash of the code string, so two countries with the same code share an id.
     */
    override fun getItemId(position: Int): Long {
        return currentList[position].code.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_country_code_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = currentList[position]

        holder.tvCode.text = item.code
        holder.tvName.text = item.country

        // Holders are recycled, so the design is applied again on every bind.
        holder.applyDesign()
    }

    /**
     * Matching is a case-sensitive substring test on the code only: the query "4" keeps "+44" and
     * never checks the name. An empty query restores a copy of the full list.
     */
    fun filter(query: String) {
        val filteredList = if (query.isEmpty()) {
            list.toList()
        } else {
            list.filter { country -> country.code.contains(query) }.toList()
        }
        submitList(filteredList)
    }

    companion object {

        /**
         * Rows count as the same item when their codes match, and rebinding follows Country
         * equality.
         */
        val DIFFER = object : DiffUtil.ItemCallback<Country>() {
            override fun areItemsTheSame(oldItem: Country, newItem: Country): Boolean {
                return oldItem.code == newItem.code
            }

            override fun areContentsTheSame(oldItem: Country, newItem: Country): Boolean {
                return oldItem == newItem
            }
        }
    }
}
