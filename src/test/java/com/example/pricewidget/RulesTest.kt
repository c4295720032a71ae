/*
 * Checks the asset ordering and time formatting rules as plain JUnit tests, without the
 * Robolectric runner.
 */
package com.example.pricewidget

import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.util.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private fun keys(order: String?) = AssetCatalog.orderedAssets(order).map { it.key }

    @Test
    fun savedOrderComesFirstAndEveryAssetStays() {
        val catalog = AssetCatalog.assets.map { it.key }
        assertEquals(catalog, keys(null))
        assertEquals(catalog, keys(" "))
        // Blanks, empty entries and unknown keys such as xyz are skipped. The listed keys come
        // first, and every other asset follows in catalogue order.
        assertEquals(listOf("eth", "btc") + (catalog - listOf("eth", "btc")), keys(" eth,,xyz,btc"))
        val order = AssetCatalog.serializeOrder(AssetCatalog.orderedAssets("thyao,gold"))
        assertEquals(listOf("thyao", "gold") + (catalog - listOf("thyao", "gold")), keys(order))
    }

    @Test
    fun timesAreShownInIstanbulTime() {
        assertEquals("16.12.2026 Çar 13:00", TimeFormatter.turkeyTime("2026-12-16T10:00:00Z"))
        assertEquals("16.12.2026 Çar 13:00", TimeFormatter.turkeyTime("2026-12-16T11:00:00+01:00"))
        // A time with no offset is shown unchanged. Text that does not parse keeps its date and
        // time with the T replaced and trailing text dropped, and an empty string gives null.
        assertEquals("16.12.2026 Çar 10:00", TimeFormatter.turkeyTime("2026-12-16T10:00:00"))
        assertEquals("2026-12-16 10:00", TimeFormatter.turkeyTime("2026-12-16T10:00 dün"))
        assertNull(TimeFormatter.turkeyTime(""))
    }
}
