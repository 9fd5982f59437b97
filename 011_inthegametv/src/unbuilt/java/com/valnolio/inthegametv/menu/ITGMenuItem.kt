/*
 * Defines the side-menu entries and maps each one to a drawable icon and a translation key. It
 * also builds the list of entries to show from the module flags. When no flags are given,
 * prepareMenuList returns every entry in declaration order. Otherwise it keeps declaration order
 * and includes only the entries whose flag is exactly true.
 */
package com.valnolio.inthegametv.menu

import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.network.Modules
import com.valnolio.inthegametv.utils.Translation

internal enum class ITGMenuItem(val itemKey: String, val moduleName: String) {
  ACCOUNT("account", "Account"),
  LEADERBOARD("leaderboard", "Leaderboard"),
  PREDICTIONS("predictions", "Predictions"),
  SHOP("shop", "Shop"),
  CHAT("chat", "Chat"),
  ;

  fun imageID(): Int {
    return when (this) {
      ACCOUNT -> R.drawable.ic_account
      LEADERBOARD -> R.drawable.ic_leaderboard
      PREDICTIONS -> R.drawable.ic_predictions
      SHOP -> R.drawable.ic_shop
      CHAT -> R.drawable.ic_chat
    }
  }

  fun translationKey() =
    when (this) {
      ACCOUNT -> Translation.SIDEMENU_ACCOUNT
      LEADERBOARD -> Translation.SIDEMENU_LEADERBOARD
      PREDICTIONS -> Translation.SIDEMENU_PREDICTIONS
      SHOP -> Translation.SIDEMENU_SHOP
      CHAT -> Translation.SIDEMENU_CHAT
    }

  companion object {
    /**
     * Built once from values(), so the default order is ACCOUNT, LEADERBOARD, PREDICTIONS, SHOP,
     * CHAT.
     */
    private val DEFAULT_MENU_LIST = values().toList()

    /**
     * The `== true` checks treat a null flag as off. A Modules whose flags are all null yields an
     * empty list, while a null Modules yields all five items.
     */
    internal fun prepareMenuList(modules: Modules?): List<ITGMenuItem> {
      val moduleList: List<ITGMenuItem>

      if (modules == null)
        moduleList = DEFAULT_MENU_LIST
      else {
        val list = arrayListOf<ITGMenuItem>()

        if (modules.accountMenu == true)
          list.add(ACCOUNT)

        if (modules.leaderboardMenu == true)
          list.add(LEADERBOARD)

        if (modules.predictionsMenu == true)
          list.add(PREDICTIONS)

        if (modules.shopMenu == true)
          list.add(SHOP)

        if (modules.chatMenu == true)
          list.add(CHAT)

        moduleList = list
      }

      return moduleList
    }
  }
}
