/*
 * Contract a sidebar page implements so ITGSidebar can move focus into it.
 */
package com.valnolio.inthegametv.menu

import android.view.View

interface ITGSidebarPage {

    fun sidebarModule(): Module

    fun isPortrait(): Boolean

    fun takeFocus()

    /**
     * Returning null makes ITGSidebar.viewToFocus fall back to the sidebar.
     */
    fun viewToInitialFocus(): View?
}
