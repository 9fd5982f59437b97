/*
 * Holds styling values for answers, split by state such as hover, correct, wrong, chosen and not
 * chosen; it carries no logic of its own.
 */
package com.valnolio.inthegametv.network

/**
 * Every property is nullable, so callers must handle a missing value; colors and images stay as
 * unparsed strings.
 */
data class AnswerSettings(
    val textColor: String?,
    val textColorHover: String?,
    val fontFamily: String?,
    val backgroundColor: String?,
    val backgroundImage: String?,
    val showBackgroundImage: Boolean?,
    val buttonColor: String?,
    val buttonColorHover: String?,
    val buttonColorTransparent: String?,
    val quizAnswerColorCorrect: String?,
    val quizAnswerImageCorrect: String?,
    val quizAnswerColorWrong: String?,
    val quizAnswerImageWrong: String?,
    val pollAndPredictionTextColorChosen: String?,
    val pollAndPredictionTextColorNotChosen: String?,
    val pollAndPredictionBackgroundColorChosen: String?,
    val pollAndPredictionBackgroundColorNotChosen: String?,
    val pollAndPredictionPercentageChosen: String?,
    val pollAndPredictionPercentageNotChosen: String?,
    val ratingFullIcon: String?,
    val ratingHalfIcon: String?,
    val ratingEmptyIcon: String?
)
