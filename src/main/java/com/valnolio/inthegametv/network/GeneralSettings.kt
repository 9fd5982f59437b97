/*
 * Holds display options, all nullable, and turns width strings into whole percentages a layout can
 * use as weights.
 */
package com.valnolio.inthegametv.network

data class GeneralSettings(
    val showBorder: Boolean?,
    val borderColor: String?, //optional
    val backgroundColor: String?,
    val logoSettingsShow: Boolean?,
    val logoSettingsWidth: String?, //optional
    val questionSettingsShow: Boolean?,
    val questionSettingsWidth: String?, //optional
    val answerSettingsShow: Boolean?,
    val answerSettingsWidth: String?, //optional
    val timerSettingsShow: Boolean?,
    val timerSettingsWidth: String?, //optional
) {
    /**
     * Strips every percent sign and parses the rest, so "40%" gives 40, while a missing, decimal
     * or non-numeric width such as "40.5%" gives null.
     */
    val logoSettingsWidthPercent: Int?
        get() = logoSettingsWidth?.replace("%", "")?.toIntOrNull()
    val questionSettingsWidthPercent: Int?
        get() = questionSettingsWidth?.replace("%", "")?.toIntOrNull()
    val answerSettingsWidthPercent: Int?
        get() = answerSettingsWidth?.replace("%", "")?.toIntOrNull()
    val timerSettingsWidthPercent: Int?
        get() = timerSettingsWidth?.replace("%", "")?.toIntOrNull()

    /**
     * Null only when both widths fail to parse; otherwise a missing one counts as zero, so "60%"
     * and "40%" give 100 and a lone "30%" gives 30.
     */
    val contentContainerWeightSum: Int?
        get() = if (answerSettingsWidthPercent == null && questionSettingsWidthPercent == null) {
            null
        } else {
            (answerSettingsWidthPercent ?: 0) + (questionSettingsWidthPercent ?: 0)
        }
}
