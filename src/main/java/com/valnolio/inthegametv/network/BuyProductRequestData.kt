/*
 * Carries the fields for buying a product; only language may be null, so the others must always be
 * supplied.
 */
package com.valnolio.inthegametv.network

data class BuyProductRequestData(val productId: String,
                                 val broadcasterName: String,
                                 val userPhoneNum: String,
                                 val userToken: String,
                                 val language: String?)
