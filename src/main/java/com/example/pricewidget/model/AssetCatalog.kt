/*
 * Defines the fixed list of selectable assets and converts a user's ordering between a
 * comma-separated key string and an asset list. orderedAssets parses the string against the
 * catalog, and serializeOrder writes the keys back, so any reordering of the full catalog survives
 * a round trip unchanged. Only the first nine entries are visible by default.
 */
package com.example.pricewidget.model

object AssetCatalog {
    const val SETTINGS_VERSION = 4
    const val ORDER_KEY = "asset_order"
    const val MAX_WIDGET_ASSETS = 16

    /**
     * Position here is the fallback order, and keys must stay unique because orderedAssets looks
     * assets up by key.
     */
    val assets = listOf(
        Asset("Gram Altın", "gramGoldTry", true, "Gr", 0xFFFFD166.toInt(), "₺"),
        Asset("Altın", "gold", true, "Au", 0xFFFFC857.toInt(), "$"),
        Asset("Gümüş", "silver", true, "Ag", 0xFFE6EEF7.toInt(), "$"),
        Asset("Platin", "platinum", true, "Pt", 0xFFB9D7EA.toInt(), "$"),
        Asset("Paladyum", "palladium", true, "Pd", 0xFFAED9E0.toInt(), "$"),
        Asset("BTC", "btc", true, "₿", 0xFFF7931A.toInt(), "$"),
        Asset("ETH", "eth", true, "Ξ", 0xFF8EA2FF.toInt(), "$"),
        Asset("SOL", "sol", true, "S", 0xFF14F195.toInt(), "$"),
        Asset("AVAX", "avax", true, "A", 0xFFE84142.toInt(), "$"),
        Asset("THYAO", "thyao", false, "TH", 0xFF4AA3FF.toInt(), "₺"),
        Asset("ASELS", "asels", false, "AS", 0xFF4DD4AC.toInt(), "₺"),
        Asset("KCHOL", "kchol", false, "KC", 0xFFFFB703.toInt(), "₺"),
        Asset("TUPRS", "tuprs", false, "TP", 0xFFFF6B6B.toInt(), "₺"),
        Asset("EREGL", "eregl", false, "ER", 0xFFB8F2E6.toInt(), "₺"),
        Asset("AKBNK", "akbnk", false, "AK", 0xFFFF6F91.toInt(), "₺"),
        Asset("YKBNK", "ykbnk", false, "YK", 0xFF83C5BE.toInt(), "₺"),
        Asset("ISCTR", "isctr", false, "IS", 0xFFFFD166.toInt(), "₺"),
        Asset("GARAN", "garan", false, "GA", 0xFF06D6A0.toInt(), "₺"),
        Asset("SAHOL", "sahol", false, "SA", 0xFFCDB4DB.toInt(), "₺"),
        Asset("BIMAS", "bimas", false, "BI", 0xFFFFAFCC.toInt(), "₺"),
        Asset("FROTO", "froto", false, "FR", 0xFFA0C4FF.toInt(), "₺"),
        Asset("TOASO", "toaso", false, "TO", 0xFFFFADAD.toInt(), "₺"),
        Asset("SISE", "sise", false, "SI", 0xFF90DBF4.toInt(), "₺"),
        Asset("PGSUS", "pgsus", false, "PG", 0xFFFFC6FF.toInt(), "₺"),
        Asset("TCELL", "tcell", false, "TC", 0xFFFDFFB6.toInt(), "₺"),
        Asset("ENKAI", "enkai", false, "EN", 0xFFCAFFBF.toInt(), "₺"),
        Asset("PETKM", "petkm", false, "PE", 0xFF9BF6FF.toInt(), "₺"),
        Asset("MGROS", "mgros", false, "MG", 0xFFFFD670.toInt(), "₺"),
        Asset("ARCLK", "arclk", false, "AR", 0xFFA3CEF1.toInt(), "₺")
    )

    // Assets named in the comma-separated order come first; all others follow in catalog order.
    fun orderedAssets(order: String?): List<Asset> {
        // Null, empty or whitespace-only input returns the catalog itself.
        if (order.isNullOrBlank()) return assets
        // Names that match no key simply find nothing in this map.
        val byKey = assets.associateBy { it.key }
        // For " eth, ,xyz,gold" the pieces trim to eth, empty, xyz and gold; the empty piece is
        // dropped and xyz has no asset, leaving [eth, gold].
        val ordered = order
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { byKey[it] }
        // With [eth, gold] the result starts eth, gold, then gramGoldTry, silver and the remaining
        // assets in catalog order.
        return ordered + assets.filterNot { ordered.any { selected -> selected.key == it.key } }
    }

    /**
     * Writes keys in list order, with no spaces, in the form orderedAssets parses.
     */
    fun serializeOrder(assets: List<Asset>): String = assets.joinToString(",") { it.key }
}
