/*
 * Exercises the three activities as the widget and launcher open them. The widget's refresh and
 * edit buttons must start RefreshActivity and SettingsActivity, and settings edits must reach the
 * widget. The 16-asset limit must hold, and the main screen must list saved prices and pick up a
 * refreshed one. Each activity is built from the very intent the widget button started, so the
 * tests also check which component that button targets.
 */
package com.example.pricewidget

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.ui.MainActivity
import com.example.pricewidget.ui.RefreshActivity
import com.example.pricewidget.ui.SettingsActivity
import com.example.pricewidget.worker.PriceFetchWorker
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    /** Clicks a widget button and starts the activity that its PendingIntent names. */
    private inline fun <reified T : android.app.Activity> openFromWidget(widgetId: Int, buttonId: Int): T {
        click(widgetId, buttonId)
        // The click only records the started intent; Robolectric does not create the activity, so
        // it is built here from that intent.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun assetRow(list: LinearLayout, label: String) =
        (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .first { (it.getChildAt(0) as CheckBox).text == label }

    @Test
    fun refreshButtonFetchesAndRedrawsTheWidget() {
        val widgetId = placeWidget()
        settle()
        serve("""{"gramGoldTry": 3300, "updatedAt": "2026-12-16T10:10:00Z"}""")

        val activity = openFromWidget<RefreshActivity>(widgetId, R.id.btn_refresh_widget)
        // RefreshActivity finishes in onCreate, and the widget redraws later, once the fetch it
        // queued completes.
        assertTrue(activity.isFinishing)
        waitFor { widgetText(widgetId, R.id.row1_value) == "₺3300.00" }
        assertEquals("16.12.2026 Çar 13:10", widgetText(widgetId, R.id.txt_updated))
    }

    @Test
    fun settingsShowAndOrderTheWidgetsAssets() {
        val widgetId = placeWidget()
        val activity = openFromWidget<SettingsActivity>(widgetId, R.id.btn_edit_widget)
        val list = activity.findViewById<LinearLayout>(R.id.asset_list)
        assertEquals(AssetCatalog.assets.size, list.childCount)

        // Turns THYAO on, then moves it up nine places; once at the top, further up clicks change
        // nothing. The row is looked up again on each click because every move rebuilds the rows.
        assetRow(list, "THYAO").getChildAt(0).performClick()
        repeat(9) { assetRow(list, "THYAO").getChildAt(1).performClick() }

        assertEquals("thyao", settings.getString(AssetCatalog.ORDER_KEY, null)!!.substringBefore(","))
        assertEquals(assetRow(list, "THYAO"), list.getChildAt(0))
        waitFor { widgetText(widgetId, R.id.row1_label) == "THYAO" }
    }

    @Test
    fun switchingOnMoreThanTheWidgetHoldsIsRefused() {
        // Writing the current SETTINGS_VERSION keeps ensureDefaultSettings from resetting these
        // choices. Showing the first 16 catalogue assets fills the widget.
        val editor = settings.edit().putInt("settings_version", AssetCatalog.SETTINGS_VERSION)
        AssetCatalog.assets.forEachIndexed { index, asset -> editor.putBoolean(asset.settingKey, index < 16) }
        editor.apply()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val box = assetRow(activity.findViewById(R.id.asset_list), AssetCatalog.assets[16].label).getChildAt(0) as CheckBox

        // The 17th asset is refused: its box is unchecked again, nothing is saved, and a toast
        // names the limit.
        box.performClick()
        assertFalse(box.isChecked)
        assertFalse(settings.getBoolean(AssetCatalog.assets[16].settingKey, true))
        assertEquals("Widget en fazla 16 varlık gösterebilir", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainScreenShowsSavedPricesAndRefreshes() {
        PriceFetchWorker.savePrices(
            app,
            JsonParser.parseString("""{"gramGoldTry": 3000, "updatedAt": "2026-12-16T10:00:00Z"}""").asJsonObject,
        )
        // The launcher intent must resolve to MainActivity, as checked below.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val list = activity.findViewById<ListView>(R.id.price_list)
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("Gr  Gram Altın  ₺3000.00", list.adapter.getItem(0))
        // Altın has no saved price, so its row shows a dash.
        assertEquals("Au  Altın  —", list.adapter.getItem(1))
        assertEquals("16.12.2026 Çar 13:00", activity.findViewById<TextView>(R.id.txt_main_status).text.toString())

        serve("""{"gramGoldTry": 3400}""")
        activity.findViewById<Button>(R.id.btn_main_refresh).performClick()
        waitFor { list.adapter.getItem(0) == "Gr  Gram Altın  ₺3400.00" }
    }
}
