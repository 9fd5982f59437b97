/*
 * Lists hide options as tappable rows whose titles use the remote font, and passes the tapped
 * option to onClickListener. The constructor list is submitted once at creation. refresh resubmits
 * that same original list minus one selected option, and ListAdapter diffs it against what is
 * shown. Titles serve both as diff keys and, through their hash codes, as stable RecyclerView IDs.
 */
package com.valnolio.inthegametv.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.menu.ITGAccountView.HideOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager

internal class HideSlipOptionsAdapter(
    private val list: List<HideOption>,
    private val lifecycleOwner: LifecycleOwner,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val resourceBaseURL: String,
    private val onClickListener: (HideOption)-> Unit
): ListAdapter<HideOption, HideSlipOptionsAdapter.ViewHolder>(DIFFER) {

    init {
        submitList(list)
        // Stable IDs must be enabled before the adapter is attached to a RecyclerView, and running
        // in init ensures that.
        setHasStableIds(true)
    }

    companion object {
        val DIFFER = object : DiffUtil.ItemCallback<HideOption>() {
            override fun areItemsTheSame(oldItem: HideOption, newItem: HideOption): Boolean {
                // Rows with the same title count as the same item, so a changed option with an
                // unchanged title is treated as an update.
                return oldItem.title == newItem.title
            }

            override fun areContentsTheSame(oldItem: HideOption, newItem: HideOption): Boolean {
                // Relies on HideOption's equals to decide whether the row needs rebinding.
                return oldItem == newItem
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Options that share a title get the same ID.
        return currentList[position].title.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_hide_slip_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = currentList[position]
        holder.tvTitle.text = item.title
        holder.applyDesign()
    }

    fun refresh(selectedOption: HideOption){
        // Filters the constructor list, not the current one, so only the latest selection is
        // hidden. With A, B and C, refresh(B) shows A and C, and a later refresh(A) shows B and C.
        val list = list.filter { it != selectedOption }
        submitList(list.toList())
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){

        var tvTitle: TextView = view.findViewById(R.id.tv_hide_bottom_slip_option_value) as TextView

        init {
            view.setOnClickListener {
                val position = adapterPosition
                // Position is NO_POSITION while the row is being removed or before the layout
                // catches up, and the click is ignored then.
                if (position != RecyclerView.NO_POSITION) {
                    // Reads currentList at click time, so after a diff the option still matches
                    // the row's present position.
                    onClickListener(currentList[position])
                }
            }
        }

        fun applyDesign(){
            RemoteFontManager.applyFont(
                tvTitle,
                lifecycleOwner,
                designInfo?.character?.fontFamily,
                font,
                resourceBaseURL
            )
        }
    }
}
