/*
 * A LinearLayout that shows a prediction's outcome: its layout is inflated into itself, then
 * configure fills the text and icons for a win or a loss and wires the close button to the
 * optional listener. Only the two-argument constructor with custom false inflates the layout
 * itself, so with any other constructor loadLayout must run before configure or its view lookups
 * find nothing. The listener is told about close taps and gets this view, so the receiver can
 * remove or hide it.
 */
package com.valnolio.inthegametv

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DecimalFormat

open class ITGNotice : LinearLayout {
    interface NoticeListener {
        fun noticeCloseTap(view: ViewGroup)
    }

    /**
     * Stays null until set; close taps then do nothing.
     */
    internal var listener: NoticeListener? = null

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(getContext())
        // Passing true attaches the inflated views as children of this layout, which is where
        // configure's findViewById calls look.
        inflater.inflate(R.layout.notice, this, true)
    }

    internal fun configure(result: PredictionWin, prediction: Poll, didWin: Boolean) {
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener{
            listener?.noticeCloseTap(this)
        }

        if (didWin) {
            // The pattern drops a zero fraction and keeps one decimal at most, so a winAmount of
            // 12.0 shows "+12 pts" and 12.5 shows "+12.5 pts".
            val formatter = DecimalFormat("##0.#")
            val value = formatter.format(result.winAmount)
            val tvInfo = findViewById<TextView>(R.id.tvInfo)
            tvInfo.text = "+" + value + " pts for \"" + prediction.question + "\""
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

    constructor(context: Context?): super(context)

    /**
     * With custom true nothing is inflated, so the caller or a subclass must provide views with
     * the ids configure looks up.
     */
    constructor(context: Context?, custom: Boolean): super(context) {
        if (!custom) {
            loadLayout()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)
}
