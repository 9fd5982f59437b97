/*
 * Shows a chat feed in a RecyclerView. Each row shows the sender's name, an avatar loaded with
 * Picasso from the resource base URL, and cheer images for message tokens that match a known cheer
 * shortcut. The message list grows through receivedMessage, and updateCheers replaces the cheer
 * catalog; both trigger a full rebind. Binding tags each row view with its message id so an
 * unchanged row is not rebuilt. Each holder keeps its pending Picasso targets until they finish,
 * and the name gets the remote font from the design info and font given at construction.
 */
package com.valnolio.inthegametv.menu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.AvatarCategory
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.dpToPixel

/**
 * The adapter holds the passed ArrayList itself and appends to it in receivedMessage.
 */
class ChatAdapter(
    private var list: ArrayList<ChatMessage>,
    val resourceBaseUrl: String,
    private val designInfo: DesignInfo?,
    private val font: Font?,
    private val lifecycleOwner: LifecycleOwner
): RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    /**
     * Cheers from all categories, flattened into one list. It stays empty until updateCheers runs,
     * so until then no token renders as a cheer image.
     */
    private var cheerList: List<Avatar> = emptyList()

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        // Targets for cheer images that are still loading. Each one removes itself on success or
        // failure.
        var imageTargets: ArrayList<Target> = arrayListOf()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userMessage = list[position]
        // The name is set before the early return, so it is refreshed even when the rest of the
        // row is reused.
        holder.itemView.findViewById<TextView>(R.id.tvName).text = "${userMessage.userName}:"
        // This view already shows this message, no need to rebuild it
        if((!userMessage.id.isNullOrBlank() && (holder.itemView.tag == userMessage.id)) &&
            holder.itemView.findViewById<LinearLayout>(R.id.messageContainer).childCount > 0){
            return
        }
        // The tag is stored after the check. A null or blank id never passes the check, so such
        // rows are always rebuilt.
        holder.itemView.tag = userMessage.id

        if(!userMessage.avatar.isNullOrBlank()){
            // The base loses its trailing slash before the path is appended. For example, base
            // "res/" plus avatar "/a.png" gives "res/a.png".
            val imageURL = "${resourceBaseUrl.removeSuffix("/")}${userMessage.avatar}"
            Picasso.get().load(imageURL).into(holder.itemView.findViewById<ImageView>(R.id.iconView))
        } else {
            val iconView = holder.itemView.findViewById<ImageView>(R.id.iconView)
            // Cancelling stops an earlier request for this recycled row from filling in another
            // sender's avatar after the image is cleared.
            Picasso.get().cancelRequest(iconView)
            iconView.setImageDrawable(null)
        }
        val context = holder.itemView.context ?: return
        // Cleared so cheer images from the row's previous message do not remain.
        holder.itemView.findViewById<LinearLayout>(R.id.messageContainer).removeAllViews()
        for(message in userMessage.content){
            // Each content token is compared whole against the shortcuts and the first match wins.
            // Tokens with no match add no view here.
            val cheer = cheerList.find { it.shortcut == message }
            if(cheer != null) {
                val imageView = ImageView(context)
                val imageViewWidth = 26.dpToPixel(context)
                // Width and height use the same value, so each cheer sits in a square box.
                imageView.layoutParams = LinearLayout.LayoutParams(imageViewWidth, imageViewWidth)
                val padding = 1.dpToPixel(context)
                imageView.setPadding(padding, padding, padding, padding)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                holder.itemView
                    .findViewById<LinearLayout>(R.id.messageContainer)
                    .addView(imageView)
                // The image view was already added, so a null or blank thumbnail leaves an empty
                // box in the row.
                cheer.thumbnail?.takeIf { it.isNotBlank() }?.let {
                    val imageURL = "${resourceBaseUrl.removeSuffix("/")}${it}"
                    // Kept in the holder so Picasso's weak reference to the target stays alive
                    val target = object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            imageView.setImageBitmap(bitmap)
                            // Removing itself from the holder ends the strong reference once the
                            // bitmap arrives.
                            holder.imageTargets.remove(this)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            holder.imageTargets.remove(this)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }
                    holder.imageTargets.add(target)
                    Picasso.get().load(imageURL).into(target)
                }
            }
        }
        // Only the name view gets the remote font; cheer images are not text.
        applyFont(holder)
    }

    private fun applyFont(viewHolder: ViewHolder){
        RemoteFontManager.applyFont(
            viewHolder.itemView.findViewById<TextView>(R.id.tvName),
            lifecycleOwner,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    internal fun receivedMessage(message: ChatMessage){
        list.add(message)
        // A full refresh rather than an insert notice, so every visible row rebinds. Rows already
        // showing their message id skip the rebuild.
        notifyDataSetChanged()
    }

    fun updateCheers(list: List<AvatarCategory>){
        // The categories' cheer lists are joined in order, so on a duplicate shortcut the earlier
        // category's cheer wins.
        cheerList = list.flatMap {
            it.cheers
        }
        // Every visible row rebinds, but a row whose tag already matches and that has children
        // keeps its existing cheer views.
        notifyDataSetChanged()
    }

    private fun convertDpToPixel(context: Context, dp: Int): Int {
        val applicationContext = context.applicationContext
        return Math.round((dp * (applicationContext.resources.displayMetrics.density as Float)).toFloat())
    }
}
