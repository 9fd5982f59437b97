/*
 * Two sides, left or right, on which an icon can be placed.
 */
package com.valnolio.inthegametv.interaction

enum class ITGIconPosition {
    LEFT, RIGHT
}
