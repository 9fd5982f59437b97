/*
 * Wraps libphonenumber's shared PhoneNumberUtil to map a region code to its calling code, where a
 * result of zero marks an unrecognised region.
 */
package com.valnolio.inthegametv.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil

object CountryCodes {
    /**
     * The calling code of a region, without "+": "IL" gives "972". Null for an unknown region.
     */
    fun getCode(country: String): String? =
        PhoneNumberUtil.getInstance().getCountryCodeForRegion(country).takeIf { it != 0 }?.toString()
}
