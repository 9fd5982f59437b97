package com.valnolio.inthegametv

/**
 * The four arrow directions and the key that opens the menu.
 */
enum class ITGKey {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    MENU
}
