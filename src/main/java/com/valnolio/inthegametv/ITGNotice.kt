/*
 * Shows a dismissable poll-prediction result notice, inflated from the notice layout into this
 * LinearLayout. The boolean constructor inflates unless custom is true; otherwise the closeButton,
 * tvTitle, tvInfo and icon views must already exist before configure runs. configure passes close
 * taps to the listener and fills the texts for a win or a loss.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valnolio.inthegametv.network.Poll

open class ITGNotice : LinearLayout {

    internal var listener :  NoticeListener? = null

    /**
     * Only this constructor inflates the layout. The XML-style constructors leave the view empty,
     * so loadLayout must run before configure.
     */
    constructor(context: Context?, custom : Boolean) : super(context) {
        if (!custom) {
            this.loadLayout()
        }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.notice, this, true)
    }

    internal fun configure(result: PredictionWin, prediction: Poll, didWin: Boolean) {
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {

            if (listener != null) {
                listener?.noticeCloseTap(this)
            }

        }
        // For example, a win of 50 on question Q sets tvInfo to +50 pts for "Q". A loss retitles
        // the notice and swaps the win icon for the lose icon.
        if (didWin) {
            val tvInfo = findViewById<TextView>(R.id.tvInfo)
            tvInfo.text = "+" + result.winAmount + " pts for \"" + prediction.question + "\""
        } else {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = "WRONG result"
            val tvInfo = findViewById<TextView>(R.id.tvInfo)
            tvInfo.text = "on \"" + prediction.question + "\""
            val iconLose = findViewById<ImageView>(R.id.iconLose)
            iconLose.visibility = View.VISIBLE
            val iconWin = findViewById<ImageView>(R.id.iconWin)
            iconWin.visibility = View.GONE
        }

    }

    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup)
    }
}
