/*
 * Maps each side-menu module to its key string and its ITGMenuItem, and turns the optional Modules
 * flags into the list of modules to show.
 */
package com.valnolio.inthegametv.menu

import com.valnolio.inthegametv.network.Modules

enum class Module(val module: String, val menuItem: ITGMenuItem) {
    ACCOUNT("account", ITGMenuItem.ACCOUNT),
    LEADERBOARD("leaderboard", ITGMenuItem.LEADERBOARD),
    PREDICTIONS("predictions", ITGMenuItem.PREDICTIONS),
    SHOP("shop", ITGMenuItem.SHOP),
    CHAT("chat",ITGMenuItem.CHAT),;

    companion object {
        /**
         * Built once from values(), so it holds all five entries in declaration order.
         */
        private val DEFAULT_MENU_LIST = values().toList()

        /**
         * Null modules means every entry is shown. Otherwise only a flag that is exactly true adds
         * its module, so null and false both drop it. The fixed check order keeps declaration
         * order, and if every flag is off the list is empty.
         */
        internal fun prepareModuleList(modules: Modules?): List<Module> {
            return if (modules == null) DEFAULT_MENU_LIST
            else {
                val preparedMenuList = mutableListOf<Module>()

                if (modules.account == true) {
                    preparedMenuList.add(ACCOUNT)
                }

                if (modules.leaderboard == true) {
                    preparedMenuList.add(LEADERBOARD)
                }

                if (modules.predictions == true) {
                    preparedMenuList.add(PREDICTIONS)
                }

                if (modules.shop == true) {
                    preparedMenuList.add(SHOP)
                }

                if (modules.chat == true) {
                    preparedMenuList.add(CHAT)
                }
                preparedMenuList
            }
        }
    }
}
