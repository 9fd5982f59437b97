/*
 * Holds design settings: image and icon references, text colors as strings, per-element DesignItem
 * styles, and nested MainSlip and SlipsFonts groups.
 */
package com.valnolio.inthegametv.network

/**
 * Every property is nullable, so each consumer must handle any setting being absent.
 */
data class DesignInfo(
    val backgroundImage: String?,
    val backgroundImageMobilePortrait: String?,
    val backgroundImageMobileLandscape: String?,
    val ratingFullIcon: String?,
    val ratingHalfIcon: String?,
    val ratingEmptyIcon: String?,
    val logoImage: String?,
    val chosenTextColor: String?,
    val notChosenTextColor: String?,
    val rightAnswerTextColor: String?,
    val wrongAnswerTextColor: String?,
    val rightAnswerLogo: String?,
    val wrongAnswerLogo: String?,

    val defaultButton: DesignItem?,
    val notification: DesignItem?,
    val hoveredButton: DesignItem?,
    val character: DesignItem?,

    val mainSlip: MainSlip?,
    val fonts: SlipsFonts?,
)
