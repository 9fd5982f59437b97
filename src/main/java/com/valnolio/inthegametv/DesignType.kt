/*
 * Enumerates two design variants, DEFAULT and KIDOODLE.
 */
package com.valnolio.inthegametv

enum class DesignType {
    DEFAULT,
    KIDOODLE
}
