/*
 * Shows chat messages as rows with the sender's name, an avatar icon and a strip of cheer images.
 * Each entry of a message's content is looked up by shortcut in the cheer list that updateCheers
 * builds. Each row is tagged with its message id, so binding the same message again only refreshes
 * the name. Picasso Targets for the cheer images stay on the ViewHolder until the row is rebuilt,
 * when they are cancelled. receivedMessage appends to the list, and both it and updateCheers
 * rebind every row.
 */
package com.valnolio.inthegametv.menu

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.AvatarCategory
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.resizeDown

/**
 * receivedMessage appends to this list, so messages are shown in arrival order.
 */
class ChatAdapter(private var list: ArrayList<ChatMessage>, val resourceBaseUrl: String, private val designInfo: DesignInfo?, private val font: Font?, private val lifecycleOwner: LifecycleOwner): RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var imageTargets = ArrayList<com.squareup.picasso.Target>()
    }

    /**
     * Empty until updateCheers runs, so content bound before then adds no images.
     */
    private var cheerList: List<Avatar> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = list[position]
        // The name is set before the early return, so it is refreshed even when the row is reused
        // as it is.
        holder.itemView.findViewById<TextView>(R.id.tvName).text = "${message.userName}:"

        // The view already shows this message's content
        if (!message.id.isNullOrBlank() && holder.itemView.tag == message.id && holder.itemView.findViewById<LinearLayout>(R.id.messageContainer).childCount > 0) {
            // A message with a blank id, or a row with no cheer images yet, never takes this
            // shortcut, so such rows are rebuilt on every bind.
            return
        }

        // Recording the id lets a later bind of the same message skip the rebuild below.
        holder.itemView.tag = message.id

        if (!message.avatar.isNullOrBlank()) {
            val url = "${resourceBaseUrl.removeSuffix("/")}${message.avatar}"
            Picasso.get().load(url).into(holder.itemView.findViewById(R.id.iconView) as ImageView)
        } else {
            val iconView = holder.itemView.findViewById<ImageView>(R.id.iconView)
            // Cancelling stops a pending load from an earlier message from landing in this icon
            // after it is cleared.
            Picasso.get().cancelRequest(iconView)
            iconView.setImageDrawable(null)
        }

        // With no context, the old cheer images stay in place and the font is not applied.
        val context = holder.itemView.context ?: return
        holder.itemView.findViewById<LinearLayout>(R.id.messageContainer).removeAllViews()
        // Cancelling the old Targets keeps late loads from the previous message from firing into
        // removed views.
        holder.imageTargets.forEach { Picasso.get().cancelRequest(it) }
        holder.imageTargets.clear()
        // Content entries that match no cheer are skipped, and a repeated shortcut adds one image
        // per occurrence.
        message.content.forEach { cheerShortcut ->
            val cheer = cheerList.firstOrNull {
                it.shortcut == cheerShortcut
            } ?: return@forEach

            val imageView = ImageView(context)

            // A 26 dp square with 1 dp padding on each side leaves a 24 dp area for the image.
            val baseSize = dpToPixel(26, context)
            imageView.layoutParams = LinearLayout.LayoutParams(baseSize, baseSize)
            val basePadding = dpToPixel(1, context)
            imageView.setPadding(basePadding, basePadding, basePadding, basePadding)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER

            // The view is added before its load starts, so images keep content order even if
            // downloads finish out of order.
            holder.itemView.findViewById<LinearLayout>(R.id.messageContainer).addView(imageView)

            if (!cheer.thumbnail.isNullOrBlank()) {
                val url = "${resourceBaseUrl.removeSuffix("/")}${cheer.thumbnail}"
                val target = object : com.squareup.picasso.Target {
                    override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                        return
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        Log.d(this::class.simpleName, "Did load image")
                        val context = holder.itemView.context ?: return
                        val resized = bitmap?.let {
                            it.resizeDown(24, context)
                        } ?: return
                        (context as? Activity)?.runOnUiThread {
                            imageView.setImageBitmap(resized)
                        }
                    }
                }
                // Picasso holds a Target weakly, so the holder keeps each one until the row is
                // rebuilt.
                holder.imageTargets.add(target)
                Picasso.get().load(url).into(target)
            }
        }
        // The font is applied only on a full rebuild, not on the early-return path.
        applyFont(holder)
    }

    private fun applyFont(holder: ViewHolder) {
        val textView = holder.itemView.findViewById<TextView>(R.id.tvName)
        RemoteFontManager.applyFont(textView, lifecycleOwner, designInfo?.character?.fontFamily, font, resourceBaseUrl, false)
    }

    override fun getItemCount(): Int = list.size

    /**
     * Every row is rebound, but rows whose tag and images already match skip their rebuild.
     */
    internal fun receivedMessage(message: ChatMessage) {
        list.add(message)
        notifyDataSetChanged()
    }

    /**
     * Multiplies dp by the screen density and rounds it, so 26 dp at density 2.0 gives 52 px.
     */
    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val r = context.applicationContext.resources
        return Math.round(
            dp * r.displayMetrics.density
        )
    }

    fun updateCheers(list: List<AvatarCategory>) {
        // All categories are flattened into one lookup list. When a shortcut appears in two
        // categories, the first one found wins.
        cheerList = list.flatMap { it.cheers }
        notifyDataSetChanged()
    }
}
