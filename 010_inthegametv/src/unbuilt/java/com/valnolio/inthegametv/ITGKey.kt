package com.valnolio.inthegametv

/**
 * Only the four arrow directions; no other key has a value.
 */
enum class ITGKey {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
