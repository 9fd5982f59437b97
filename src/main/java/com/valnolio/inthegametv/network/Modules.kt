/*
 * Maps a JSON object of on/off flags onto nullable Booleans, with Gson reading each field from the
 * snake_case key named in its SerializedName annotation; a key absent from the JSON leaves its
 * field null, so readers must handle null as well as true and false.
 */
package com.valnolio.inthegametv.network

import com.google.gson.annotations.SerializedName

/**
 * The annotation string, not the property name, decides which JSON key fills each field, so
 * renaming a property keeps parsing unchanged, while editing an annotation changes the key that is
 * read.
 */
data class Modules(
    @SerializedName("account_menu")
    val accountMenu: Boolean?,
    @SerializedName("logo")
    val logo: Boolean?,
    @SerializedName("account")
    val account: Boolean?,
    @SerializedName("leaderboard_menu")
    val leaderboardMenu: Boolean?,
    @SerializedName("leaderboard")
    val leaderboard: Boolean?,
    @SerializedName("predictions_menu")
    val predictionsMenu: Boolean?,
    @SerializedName("predictions")
    val predictions: Boolean?,
    @SerializedName("shouts_menu")
    val shoutsMenu: Boolean?,
    @SerializedName("polls_menu")
    val pollsMenu: Boolean?,
    @SerializedName("contact_menu")
    val contactMenu: Boolean?,
    @SerializedName("chat")
    val chat: Boolean?,
    @SerializedName("chat_menu")
    val chatMenu: Boolean?,
    @SerializedName("rating_menu")
    val ratingMenu: Boolean?,
    @SerializedName("shop")
    val shop: Boolean?,
    @SerializedName("shop_menu")
    val shopMenu: Boolean?
)
