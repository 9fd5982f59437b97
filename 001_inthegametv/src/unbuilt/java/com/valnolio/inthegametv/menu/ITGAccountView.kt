/*
 * Account page of a sidebar that switches between a form for editing username and email and a
 * three-column avatar grid by toggling formContainer and gridContainer. configure must run first:
 * it stores the SessionInfo, points the service manager at its environment, fills the fields,
 * wires the listeners, starts the avatar fetch and moves focus after a short delay. Saving the
 * form or an avatar goes through ITGServiceManager, and only a response with status 1 writes the
 * new values back into the SessionInfo object given to configure. selectedAvatarIndex links a tap
 * in the grid to the picture save button, and losing focus on that button clears it.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.Translation
import kotlinx.android.synthetic.main.view_account.view.*

class ITGAccountView : LinearLayout, ITGSidebarPage, AvatarAdapter.AvatarAdapterListener {
    // Each view owns its own service manager; requests made before configure sets the environment
    // have no environment set.
    private val serviceManager = ITGServiceManager()
    private val translation = Translation(context)
    // Starts empty and is replaced only by a non-empty fetch result, so a failed or empty fetch
    // keeps the previous list.
    private var avatars: List<Avatar> = ArrayList()
    private var sessionInfo: SessionInfo? = null
    private var adapter: AvatarAdapter? = null
    private var avatarTarget: Target? = null
    // Position in avatars of the last tapped cell; null means nothing is pending, and saveAvatar
    // then does nothing.
    private var selectedAvatarIndex: Int? = null

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Both constructors inflate view_account into this layout, which the synthetic view
        // references below rely on.
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadLayout()
    }

    internal fun loadLayout() {
        inflate(context, R.layout.view_account, this)
    }

    internal fun configure(info: SessionInfo) {
        serviceManager.setEnvironment(info.environment)
        sessionInfo = info
        updateTranslations()

        val username = info.user?.name
        val email = info.user?.email
        val avatar = info.user?.thumbnail

        // Names that begin with "Guest" are left out, so the field stays empty and shows its hint.
        if (!username.isNullOrBlank() && !username.startsWith("Guest"))
            etUsername.setText(username)
        if (!email.isNullOrBlank())
            etEmail.setText(email)
        // The comparison with false is true only when the thumbnail is non-null and non-blank.
        if (avatar?.isNullOrBlank() == false)
            loadAvatar(avatar)

        avatarButton.setOnClickListener {
            showAvatarGrid()
        }

        saveButton.setOnClickListener {
            save()
        }

        pictureSaveButton.setOnClickListener {
            saveAvatar()
        }

        etUsername.setOnFocusChangeListener { view, b ->
            if (b) {
                // got focus
                if (view == etUsername) {
                    tvError.visibility = View.INVISIBLE
                }
            } else {
                // lost focus
                if (view == etUsername) {
                    val imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(etUsername.windowToken, 0)
                }
            }
        }

        etEmail.setOnFocusChangeListener { view, b ->
            if (b) {
                // got focus
                if (view == etEmail) {
                    tvError.visibility = View.INVISIBLE
                }
            } else {
                // lost focus
                if (view == etEmail) {
                    val imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(etEmail.windowToken, 0)
                }
            }
        }

        // Moving focus off the save button, for example back into the grid, drops the pending
        // choice and unhighlights every attached cell, so a later press saves nothing until a cell
        // is picked again.
        pictureSaveButton.setOnFocusChangeListener { view, b ->
            if (!b) {
                // lost focus
                if (view == pictureSaveButton) {
                    if (selectedAvatarIndex != null) {
                        selectedAvatarIndex = null
                        for (v in recyclerView.children) {
                            v.isSelected = false
                        }
                    }
                }
            }
        }

        getAvatarList()

        // delay taking focus
        Handler().postDelayed(
            {
                takeFocus()
            },
            50
        )
    }

    internal fun getAvatarList() {
        // Does nothing before configure; a missing user sends an empty token.
        val sessionInfo = this.sessionInfo ?: return
        serviceManager.getAvatars(
            token = sessionInfo.user?.token ?: "",
            type = sessionInfo.broadcaster,
            id = sessionInfo.channelID
        ) { arrayList, _ ->
            if (arrayList.isNullOrEmpty()) {return@getAvatars}

            avatars = arrayList
            // While the grid is hidden the list is only stored; showAvatarGrid builds the adapter
            // from it later.
            if (gridContainer.isVisible) {
                adapter?.updateData(avatars)
                recyclerView.requestFocus()
            }
        }
    }

    internal fun showAvatarGrid() {
        // init avatar grid
        if (adapter == null) {
            // The adapter is built once, on first display, from a copy of avatars at that moment;
            // later fetches reach it only through updateData while the grid is visible.
            adapter = AvatarAdapter(
                avatars = ArrayList(avatars),
                imageBaseUrl = sessionInfo?.environment?.imageBaseURL ?: "",
                listener = this
            )
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            recyclerView.adapter = adapter
            adapter?.notifyDataSetChanged()
        }

        formContainer.visibility = View.GONE
        gridContainer.visibility = View.VISIBLE
        recyclerView.requestFocus()
    }

    // Called by the adapter when a cell is chosen; focus jumps to the save button so one more
    // press saves the choice.
    override fun didSelectview(view: View?, index: Int) {
        view?.isSelected = true
        selectedAvatarIndex = index
        pictureSaveButton.requestFocus()
    }

    internal fun save() {
        val sessionInfo = this.sessionInfo ?: return
        val user = sessionInfo.user ?: return
        // Only the username length is checked before sending; the email goes out as typed.
        if (!validateUsername()) {
            tvError.text = translation.translate(Translation.SIDEMENU_INVALID_USERNAME)
            tvError.visibility = View.VISIBLE
            tvError.setTextColor(context.resources.getColor(R.color.wrong))
            return
        }
        val username = etUsername.text.toString()
        val email = etEmail.text.toString()
        serviceManager.updateUser(
            type = sessionInfo.broadcaster,
            id = sessionInfo.channelID,
            username = username,
            email = email,
            user = user
        ) { response, _ ->
            if (response?.status == 1) {
                tvError.text = translation.translate(Translation.SIDEMENU_INFO_SAVED)
                tvError.visibility = View.VISIBLE
                tvError.setTextColor(context.resources.getColor(android.R.color.white))

                // update local session info
                this.sessionInfo?.user?.name = username
                // The session copy is updated only after success, so later reads of the user's
                // name and email match the server.
                this.sessionInfo?.user?.email = email
            }
        }
    }

    internal fun saveAvatar() {
        val sessionInfo = this.sessionInfo ?: return
        val user = sessionInfo.user ?: return
        // Each missing value, including an index past the end of the list, returns silently
        // without a message.
        val index = this.selectedAvatarIndex ?: return
        val avatar = avatars.getOrNull(index) ?: return
        val thumb = avatar.thumbnail ?: return

        // The spinner is hidden again as soon as any response arrives, whether or not it
        // succeeded.
        loadingIndicator.visibility = View.VISIBLE
        serviceManager.updateAvatar(
            type = sessionInfo.broadcaster,
            id = sessionInfo.channelID,
            thumbnail = thumb,
            user = user
        ) { response, _ ->
            loadingIndicator.visibility = View.INVISIBLE
            if (response?.status == 1) {
                tvError.text = translation.translate(Translation.SIDEMENU_INFO_SAVED)
                tvError.visibility = View.VISIBLE
                tvError.setTextColor(context.resources.getColor(android.R.color.white))

                loadingIndicator.visibility = View.INVISIBLE
                // On success the choice is cleared and the form is shown again, with focus back on
                // the username field.
                this.selectedAvatarIndex = null
                formContainer.visibility = View.VISIBLE
                gridContainer.visibility = View.GONE

                etUsername.requestFocus()

                // update local session info
                this.sessionInfo?.user?.thumbnail = thumb
                loadAvatar(thumb)
            }
        }
    }

    internal fun loadAvatar(path: String) {
        val baseUrl = sessionInfo?.environment?.imageBaseURL ?: ""
        // removeSuffix prevents a double slash: base "img/" and path "/a.png" give "img/a.png". A
        // path without a leading slash gets no separator, so "img" and "a.png" give "imga.png".
        val pictureUrl = "${baseUrl.removeSuffix("/")}${path}"
        Picasso.get().load(pictureUrl).into(avatarButton)
    }

    internal fun validateUsername(): Boolean {
        val username = etUsername.text.toString()
        // More than three characters are needed: "abc" fails and "abcd" passes, and spaces count.
        return username.length > 3
    }

    internal fun validateEmail(): Boolean {
        val email = etEmail.text.toString()
        // The whole text must match Android's EMAIL_ADDRESS pattern; a partial match is not
        // enough.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    internal fun updateTranslations() {
        // Kotlin's uppercase() uses the root locale, so casing does not follow the device
        // language.
        tvMy.text = translation.translate(Translation.SIDEMENU_MY).uppercase()
        tvTitle.text = translation.translate(Translation.SIDEMENU_ACCOUNT).uppercase()
        etUsername.hint = translation.translate(Translation.SIDEMENU_USERNAME)
        etEmail.hint = translation.translate(Translation.SIDEMENU_EMAIL)
        saveButton.text = translation.translate(Translation.SIDEMENU_SAVE)
        pictureSaveButton.text = translation.translate(Translation.SIDEMENU_SAVE)
    }

    override fun takeFocus() {
        // Whichever container is visible decides the target: the username field for the form, the
        // grid otherwise.
        if (formContainer.isVisible) {
            etUsername.requestFocus()
        } else {
            recyclerView.requestFocus()
        }
    }
}
