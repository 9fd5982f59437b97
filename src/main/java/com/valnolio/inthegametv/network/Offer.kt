/*
 * Holds an offer as an immutable value whose equality depends only on its name.
 */
package com.valnolio.inthegametv.network

data class Offer(val name: String)
