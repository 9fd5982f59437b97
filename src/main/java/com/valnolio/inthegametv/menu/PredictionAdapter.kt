/*
 * Fills each row of a list of predictions with its question, chosen answer, a won/lost/pending
 * label, the stake and a signed reward. The prediction's status picks one colour, which tints both
 * the label and the reward text. Design settings, when present, override the question colour, the
 * separator and the fonts, and the row's text direction follows the current language. The adapter
 * keeps the ArrayList it was given and refills that same instance in updateData, so the caller's
 * list changes with it.
 */
package com.valnolio.inthegametv.menu

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.PredictionStatus
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation

class PredictionAdapter(
    private val list: ArrayList<PredictionDetails>,
    private val translation: Translation,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val resourceBaseUrl: String,
    private val lifecycleOwner: LifecycleOwner,
) : RecyclerView.Adapter<PredictionAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_prediction, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PredictionAdapter.ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvQuestion).text = item.prediction.question
        holder.itemView.findViewById<TextView>(R.id.tvAnswer).text = item.result?.answer

        // Matches the result's answer text against the offered answers; this is null when there is
        // no result yet or no option matches, and the reward then falls back to 0.
        var correctAnswer = item.prediction.answers.find { it.answer == item.result?.answer }
        var winValue: String? = null
        var winColor = 0

        when (item.getStatus()) {
            PredictionStatus.WIN -> {
                winColor = holder.itemView.context.resources.getColor(R.color.correct)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_WON)
                // A stored wagerWin wins over the answer's reward; for example, no wagerWin and a
                // reward of 50.0 give "+50", and neither gives "+0".
                winValue = "+" + (item.wagerWin ?: (correctAnswer?.reward?.toInt() ?: 0))
            }
            PredictionStatus.LOST -> {
                winColor = holder.itemView.context.resources.getColor(R.color.wrong)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_LOST)
                // A wager of 20 shows "-20", while no wager shows a plain "0" with no sign.
                winValue = if (item.wager != null) "-" + item.wager else "0"
            }
            PredictionStatus.PENDING -> {
                // Uses the design's button colour if it is non-blank, otherwise the built-in
                // yellow; Color.parseColor throws IllegalArgumentException on a malformed colour
                // string.
                winColor = designInfo?.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }
                    ?.let { Color.parseColor(it) }
                    ?: holder.itemView.context.resources.getColor(R.color.buttonYellow)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_PENDING)
                // A pending row shows the possible gain, worked out the same way as a win.
                winValue = "+" + (item.wagerWin ?: (correctAnswer?.reward?.toInt() ?: 0))
            }
        }

        holder.itemView.findViewById<TextView>(R.id.tvResult).backgroundTintList =
            ColorStateList.valueOf(winColor)
        holder.itemView.findViewById<TextView>(R.id.tvWinValue).setTextColor(winColor)

        // Writes an empty string when there is no wager, so a recycled row does not keep the
        // previous item's stake.
        holder.itemView.findViewById<TextView>(R.id.tvValue).text = item.wager?.toString() ?: ""
        holder.itemView.findViewById<TextView>(R.id.tvWinValue).text = winValue

        // Replaced on every bind; swaps the container background so the row under remote-control
        // focus stands out.
        holder.itemView.setOnFocusChangeListener { view, b ->
            val drawableID =
                if (b) R.drawable.item_background_focused else R.drawable.item_background
            holder.itemView.findViewById<LinearLayout>(R.id.itemContainer).background =
                ContextCompat.getDrawable(holder.itemView.context, drawableID)
        }

        applyFont(holder)

        // Runs after applyFont and changes only colours, recolouring the question and the
        // separator line with the design's button colour.
        designInfo?.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let {
            val color = Color.parseColor(it)
            holder.itemView.findViewById<TextView>(R.id.tvQuestion).setTextColor(color)
            holder.itemView.findViewById<LinearLayout>(R.id.separator).background =
                ColorDrawable(color)
        }

        // Sets both directions on every bind, because recycled views would otherwise keep the
        // direction from an earlier bind.
        if(Translation.isRTL()){
            holder.itemView.textDirection = View.TEXT_DIRECTION_RTL
        } else {
            holder.itemView.textDirection = View.TEXT_DIRECTION_LTR
        }
    }

    /**
     * Gathers the five text views of the row and hands them, with the design font family and the
     * fallback font, to RemoteFontManager.
     */
    private fun applyFont(holder: ViewHolder) {
        val views = listOf<TextView>(
            holder.itemView.findViewById(R.id.tvWinValue),
            holder.itemView.findViewById(R.id.tvValue),
            holder.itemView.findViewById(R.id.tvResult),
            holder.itemView.findViewById(R.id.tvQuestion),
            holder.itemView.findViewById(R.id.tvAnswer),
        )

        // Apply font using remote font loading
        val fontFamily = designInfo?.character?.fontFamily
        RemoteFontManager.applyFont(views, lifecycleOwner, fontFamily, font, resourceBaseUrl, false)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Empties and refills the list passed to the constructor, then redraws every row; the caller's
     * list is the same object and changes too.
     */
    fun updateData(newList: List<PredictionDetails>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }
}
