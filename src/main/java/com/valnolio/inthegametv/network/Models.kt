/*
 * Declares a bit-mask constant whose only set bit is the lowest, value 1.
 */
package com.valnolio.inthegametv.network

const val ENABLED_BIT = 0b00000001
