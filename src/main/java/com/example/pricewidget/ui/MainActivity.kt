/*
 * Shows a read-only list of the saved prices and a status line, and offers a forced refresh. It
 * follows the user's saved asset order and visibility from widget_settings and reads prices from
 * the preferences owned by PriceFetchWorker. It redraws whenever those price preferences change,
 * so a fetch that finishes in the background appears without reopening the screen.
 */
package com.example.pricewidget.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.example.pricewidget.R
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.update.WidgetUpdateCoordinator
import com.example.pricewidget.util.TimeFormatter
import com.example.pricewidget.worker.PriceFetchWorker

class MainActivity : Activity() {
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and unregistering
     * in onDestroy needs this same instance.
     */
    private val pricesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showPrices() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btn_main_refresh).setOnClickListener {
            WidgetUpdateCoordinator.requestPriceRefresh(this, force = true)
        }
        PriceFetchWorker.prefs(this).registerOnSharedPreferenceChangeListener(pricesListener)
        showPrices()
    }

    override fun onDestroy() {
        PriceFetchWorker.prefs(this).unregisterOnSharedPreferenceChangeListener(pricesListener)
        super.onDestroy()
    }

    private fun showPrices() {
        val prices = PriceFetchWorker.prefs(this)
        val settings = getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
        // Hidden assets are dropped, and an asset with no saved price shows a dash instead of its
        // prefix. For example, a saved gramGoldTry of 3000.00 becomes "Gr  Gram Altın  ₺3000.00".
        val rows = AssetCatalog.orderedAssets(settings.getString(AssetCatalog.ORDER_KEY, null))
            .filter { asset -> settings.getBoolean(asset.settingKey, asset.defaultVisible) }
            .map { asset ->
                val value = prices.getString(asset.key, null)?.let { asset.pricePrefix + it } ?: "—"
                "${asset.icon}  ${asset.label}  $value"
            }
        findViewById<ListView>(R.id.price_list).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        // A stored fetch error takes precedence over the update time. With neither saved, the
        // not-yet-updated text is shown.
        val error = prices.getString("lastFetchError", null)
        findViewById<TextView>(R.id.txt_main_status).text =
            if (error != null) "hata: $error"
            else TimeFormatter.turkeyTime(prices.getString("updatedAt", null)) ?: "henüz güncellenmedi"
    }
}
