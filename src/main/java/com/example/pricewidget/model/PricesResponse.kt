/*
 * Holds one Gson-parsed price snapshot, each field read from its same-named JSON key; only eight
 * catalog keys have fields, and any absent value stays null.
 */
package com.example.pricewidget.model

import com.google.gson.annotations.SerializedName

data class PricesResponse(
    @SerializedName("btc") val btc: Double?,
    @SerializedName("eth") val eth: Double?,
    @SerializedName("sol") val sol: Double?,
    @SerializedName("avax") val avax: Double?,
    @SerializedName("gold") val gold: Double?,
    @SerializedName("silver") val silver: Double?,
    @SerializedName("platinum") val platinum: Double?,
    @SerializedName("palladium") val palladium: Double?,
    @SerializedName("updatedAt") val updatedAt: String?
)
