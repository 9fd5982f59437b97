/*
 * Groups six string key constants in a companion object, read as TranslationKey.NUMBER and so on.
 */
package com.valnolio.inthegametv.utils

class TranslationKey {
    companion object {
        val NUMBER = "number"
        val QUESTION = "question"
        val ANSWER = "answer"
        val PERCENT = "percent"
        val POINTS = "points"
        val HOURS = "hours"
    }
}
