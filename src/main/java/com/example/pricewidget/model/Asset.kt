/*
 * Holds one asset's display data; settingKey prefixes key, so gold yields show_gold.
 */
package com.example.pricewidget.model

data class Asset(
    val label: String,
    val key: String,
    val defaultVisible: Boolean,
    val icon: String,
    val color: Int,
    val pricePrefix: String
) {
    val settingKey: String = "show_$key"
}
