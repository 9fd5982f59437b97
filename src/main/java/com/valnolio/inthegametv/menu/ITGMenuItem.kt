/*
 * Lists the menu entries and maps each one to its icon drawable and its translation key.
 * prepareMenuList uses the module flags to decide which entries appear.
 */
package com.valnolio.inthegametv.menu

import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.utils.Translation

enum class ITGMenuItem(val itemKey: String, val moduleName: String) {
    ACCOUNT("account", "Account"),
    LEADERBOARD("leaderboard", "Leaderboard"),
    PREDICTIONS("predictions", "Predictions"),
    SHOP("shop", "Shop"),
    CHAT("chat", "Chat");

    fun imageID(): Int {
        return when (this) {
            ACCOUNT -> R.drawable.ic_account
            LEADERBOARD -> R.drawable.ic_leaderboard
            PREDICTIONS -> R.drawable.ic_predictions
            SHOP -> R.drawable.ic_shop
            CHAT -> R.drawable.ic_chat
        }
    }

    fun translationKey(): String {
        return when (this) {
            ACCOUNT -> Translation.SIDEMENU_ACCOUNT
            LEADERBOARD -> Translation.SIDEMENU_LEADERBOARD
            PREDICTIONS -> Translation.SIDEMENU_PREDICTIONS
            SHOP -> Translation.SIDEMENU_SHOP
            CHAT -> Translation.SIDEMENU_CHAT
        }
    }

    companion object {
        /**
         * values() returns the entries in declaration order, so the default menu shows all five in
         * that order.
         */
        private val DEFAULT_MENU_LIST = values().toList()

        /**
         * A null modules gives all five entries. Otherwise an entry is added only when its flag is
         * exactly true, so a null flag counts as off, and all-false flags give an empty list. The
         * order is fixed by these checks.
         */
        internal fun prepareMenuList(modules: Modules?): List<ITGMenuItem> = modules?.let {
            val list = mutableListOf<ITGMenuItem>()
            if (true == it.accountMenu) {
                list.add(ACCOUNT)
            }

            if (true == it.leaderboardMenu) {
                list.add(LEADERBOARD)
            }

            if (true == it.predictionsMenu) {
                list.add(PREDICTIONS)
            }

            if (true == it.shopMenu) {
                list.add(SHOP)
            }

            if (true == it.chatMenu) {
                list.add(CHAT)
            }
            list
        } ?: DEFAULT_MENU_LIST
    }
}
