/*
 * Shows Country entries as rows of code and name, and narrows them by a search on the code. The
 * constructor list is submitted at creation, and each filter call submits a subset of that same
 * list, which ListAdapter diffs through DIFFER. Every bind sets both texts and reapplies the
 * remote font and optional text color, and a click hands the row's current item to the callback.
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

// Адаптер списка кодов
class CountryCodeAdapter(
    private val list: List<Country>,
    private val lifecycleOwner: LifecycleOwner,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val resourceBaseURL: String,
    private val onClickListener: (item: Country) -> Unit
) : ListAdapter<Country, CountryCodeAdapter.ViewHolder>(DIFFER) {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvCode: TextView = view.findViewById(R.id.tvCode)
        var tvName: TextView = view.findViewById(R.id.tvName)

        init {
            view.setOnClickListener {
                // The item is read from currentList, so after filtering a click reports the
                // visible row, not the entry at that index in the constructor list.
                onClickListener(currentList[adapterPosition])
            }
        }

        private val textViews = listOf(tvCode, tvName)

        fun applyDesign() {
            RemoteFontManager.applyFont(
                textViews,
                lifecycleOwner,
                designInfo?.character?.fontFamily,
                font,
                resourceBaseURL
            )
            (designInfo?.character?.textColor?.takeIf { it.isNotBlank() }?.let { Color.parseColor(it) })
                ?.let { selectedColor ->
                    textViews.forEach { tv -> tv.setTextColor(selectedColor) }
                }
        }
    }

    companion object {
        val DIFFER =
            object : DiffUtil.ItemCallback<Country>() {
                override fun areItemsTheSame(oldItem: Country, newItem: Country): Boolean {
                    // Rows are matched by code and country name, so countries sharing a code stay
                    // separate items.
                    return oldItem.code == newItem.code && oldItem.country == newItem.country
                }

                override fun areContentsTheSame(oldItem: Country, newItem: Country): Boolean {
                    return oldItem == newItem
                }
            }
    }

    init {
        submitList(list)
        // This runs in init, before any RecyclerView observes the adapter, because setHasStableIds
        // throws once observers are registered.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // IDs combine the hashes of the code and the country name, so countries sharing a code differ.
        val item = currentList[position]
        // The code hash fills the upper 32 bits, and the mask keeps a negative country hash from
        // overwriting them: -1 widened to Long has all 64 bits set.
        return (item.code.hashCode().toLong() shl 32) or (item.country.hashCode().toLong() and 0xffffffffL)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.view_country_code_item, parent, false),
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = currentList[position]
        holder.tvCode.text = item.code
        holder.tvName.text = item.country
        holder.applyDesign()
    }

    /**
     * Each query starts again from the constructor list, so it replaces the last one rather than
     * narrowing it. An empty query restores every entry, and any other query keeps codes that
     * contain it, with case counting.
     */
    fun filter(query: String) {
        val filteredData: List<Country> = if (query.isEmpty()) {
            list.toList()
        } else {
            list.filter { it.code.contains(query) }
        }
        submitList(filteredData)
    }
}
