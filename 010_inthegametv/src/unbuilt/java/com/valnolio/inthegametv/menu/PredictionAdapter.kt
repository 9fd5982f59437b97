/*
 * Lists a user's predictions as rows showing the question, the result answer, a status badge, the
 * wager and a signed win value. onBindViewHolder picks a colour, a translated status label and the
 * win text from the item's PredictionStatus. It then paints the badge tint and the win text with
 * that same colour. As in the leaderboard adapter, the holder caches no views, fonts go through
 * RemoteFontManager with the given lifecycle owner, and updateData replaces the backing list in
 * place.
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_prediction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tvQuestion).text = item.prediction.question
        // A null result sets the text to null, which TextView shows as empty.
        holder.itemView.findViewById<TextView>(R.id.tvAnswer).text = item.result?.answer
        var winValue: String? = null
        var color = 0
        // Finds the first offered answer whose text equals the result's answer; with no match, the
        // reward fallback below ends at 0.
        val selectedAnswer = item.prediction.answers.firstOrNull { answer ->
            answer.answer == item.result?.answer
        }
        when (item.status) {
            PredictionStatus.WIN -> {
                color = holder.itemView.context.resources.getColor(R.color.correct)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_WON)
                // The win amount uses wagerWin first, then the matched answer's reward via
                // toInt(), then 0: with no wagerWin and no matching answer the text is "+0".
                winValue = "+${item.wagerWin ?: selectedAnswer?.reward?.toInt() ?: 0}"
            }

            PredictionStatus.LOST -> {
                color = holder.itemView.context.resources.getColor(R.color.wrong)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_LOST)
                // A lost wager of 50 shows as "-50"; with no wager the text is a bare "0" with no
                // sign.
                winValue = if (item.wager != null) "-${item.wager}" else "0"
            }

            PredictionStatus.PENDING -> {
                // A pending row uses the design's button colour when it is non-blank and falls
                // back to the buttonYellow resource; parseColor throws on a malformed value.
                color =
                    if (!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()) Color.parseColor(
                        designInfo!!.defaultButton!!.backgroundColor
                    )
                    else holder.itemView.context.resources.getColor(R.color.buttonYellow)
                holder.itemView.findViewById<TextView>(R.id.tvResult).text =
                    translation.translate(Translation.SIDEMENU_PENDING)
                // Shows the potential win, using the same fallback order as WIN.
                winValue = "+${item.wagerWin ?: selectedAnswer?.reward?.toInt() ?: 0}"
            }
        }
        // The one colour chosen above tints both the status badge and the win value, so the two
        // always match.
        holder.itemView.findViewById<TextView>(R.id.tvResult).backgroundTintList =
            ColorStateList.valueOf(color)
        holder.itemView.findViewById<TextView>(R.id.tvWinValue).setTextColor(color)
        // A missing wager clears tvValue so that a recycled row does not keep an old amount.
        holder.itemView.findViewById<TextView>(R.id.tvValue).text = item.wager?.toString() ?: ""
        holder.itemView.findViewById<TextView>(R.id.tvWinValue).text = winValue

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

        // designInfo is fixed for the adapter's lifetime, so every row takes the same branch;
        // without a design colour, the question and separator keep the layout's styling.
        if (!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()) {
            val backgroundColor = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
            holder.itemView.findViewById<TextView>(R.id.tvQuestion)
                .setTextColor(backgroundColor)
            holder.itemView.findViewById<LinearLayout>(R.id.separator)
                .setBackground(ColorDrawable(backgroundColor))
        }
        if (Translation.isRTL()) {
            // Direction is set on the row's root view, so child text views that inherit their
            // direction follow it.
            holder.itemView.textDirection = View.TEXT_DIRECTION_RTL
        } else {
            holder.itemView.textDirection = View.TEXT_DIRECTION_LTR
        }

    }

    private fun applyFont(holder: ViewHolder) {
        RemoteFontManager.applyFont(
            listOf(
                holder.itemView.findViewById<TextView>(R.id.tvWinValue),
                holder.itemView.findViewById<TextView>(R.id.tvValue),
                holder.itemView.findViewById<TextView>(R.id.tvResult),
                holder.itemView.findViewById<TextView>(R.id.tvQuestion),
                holder.itemView.findViewById<TextView>(R.id.tvAnswer),
            ),
            lifecycleOwner,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )
    }

    override fun getItemCount() = list.size

    /**
     * Clears and refills the adapter's own list, notifying after each step; every notification
     * rebinds all visible rows.
     */
    fun updateData(newList: List<PredictionDetails>) {
        list.clear()
        notifyDataSetChanged()
        list.addAll(newList)
        notifyDataSetChanged()
    }

}
