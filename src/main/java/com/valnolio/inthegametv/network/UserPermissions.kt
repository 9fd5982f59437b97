/*
 * Nullable flags for the poll, prediction, knowledge, rating, product and wiki features.
 */
package com.valnolio.inthegametv.network

data class UserPermissions(
    var poll: Boolean?,
    var prediction: Boolean?,
    var knowledge: Boolean?,
    var rating: Boolean?,
    var product: Boolean?,
    var wiki: Boolean?,
)
