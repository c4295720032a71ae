/*
 * Lets the user choose which catalogue assets the widget shows and in what order, saving both into
 * widget_settings. The rows are rebuilt from the saved order, so after each move the whole list is
 * redrawn. Each change is written first and then passed to WidgetUpdateCoordinator so the widget
 * can redraw. Defaults are ensured on create, so isShown and the order read consistent values.
 */
package com.example.pricewidget.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import com.example.pricewidget.R
import com.example.pricewidget.model.Asset
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.update.WidgetUpdateCoordinator
import com.example.pricewidget.widget.PriceWidget

class SettingsActivity : Activity() {
    private lateinit var settings: SharedPreferences
    private lateinit var assetList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings = getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
        PriceWidget.ensureDefaultSettings(settings)
        assetList = findViewById(R.id.asset_list)
        showAssets()
    }

    private fun orderedAssets(): List<Asset> =
        AssetCatalog.orderedAssets(settings.getString(AssetCatalog.ORDER_KEY, null))

    private fun isShown(asset: Asset) = settings.getBoolean(asset.settingKey, asset.defaultVisible)

    private fun showAssets() {
        assetList.removeAllViews()
        // The arrow lambdas capture the row index, so the list must be rebuilt after every
        // reorder. Otherwise they would point at stale positions.
        orderedAssets().forEachIndexed { index, asset ->
            val row = LinearLayout(this)
            val check = CheckBox(this)
            check.text = asset.label
            check.isChecked = isShown(asset)
            check.setOnClickListener { setShown(check, asset) }
            row.addView(check, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(moveButton("▲") { move(index, index - 1) })
            row.addView(moveButton("▼") { move(index, index + 1) })
            assetList.addView(row)
        }
    }

    private fun moveButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setBackgroundResource(R.drawable.settings_action_button)
        setOnClickListener { onClick() }
    }

    private fun setShown(check: CheckBox, asset: Asset) {
        val shown = check.isChecked
        // The count is taken over every catalogue asset before saving. So with MAX_WIDGET_ASSETS
        // already shown, for example 16, checking a 17th is undone and a toast is shown. Turning
        // an asset off is never blocked.
        if (shown && AssetCatalog.assets.count { isShown(it) } >= AssetCatalog.MAX_WIDGET_ASSETS) {
            check.isChecked = false
            Toast.makeText(
                this,
                "Widget en fazla ${AssetCatalog.MAX_WIDGET_ASSETS} varlık gösterebilir",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        settings.edit().putBoolean(asset.settingKey, shown).apply()
        // A newly shown asset may have no saved price yet.
        WidgetUpdateCoordinator.notifyWidgetSettingsChanged(this, fetchLatest = shown)
    }

    private fun move(from: Int, to: Int) {
        val assets = orderedAssets().toMutableList()
        // Moving the first row up or the last row down leaves the order unchanged, with nothing
        // written or sent.
        if (to !in assets.indices) return
        // Since from and to differ by one, removing and reinserting swaps the two neighbours.
        assets.add(to, assets.removeAt(from))
        settings.edit().putString(AssetCatalog.ORDER_KEY, AssetCatalog.serializeOrder(assets)).apply()
        WidgetUpdateCoordinator.notifyWidgetSettingsChanged(this, fetchLatest = false)
        showAssets()
    }
}
