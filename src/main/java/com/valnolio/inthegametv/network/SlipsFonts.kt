/*
 * Holds one SlipFont under mainSlip, which may be null.
 */
package com.valnolio.inthegametv.network

data class SlipsFonts(val mainSlip: SlipFont?)
