/*
 * Drives PriceWidget through the Robolectric widget host: placement and first draw, the text-size
 * buttons, the auto-refresh alarm, boot, removal, settings upgrades and fetch throttling. Prices
 * reach the widget either through fetches from the mock server, or directly through savePrices
 * followed by refresh. The update line shows times three hours ahead of the UTC server stamp, so
 * 10:00Z is drawn as 13:00.
 */
package com.example.pricewidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.widget.PriceWidget
import com.example.pricewidget.worker.PriceFetchWorker
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PriceWidgetTest : AppTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The layout has rows row1 to row16, and visibility, not text, tells which ones hold an asset.
     */
    private fun visibleLabels(widgetId: Int): List<String> {
        val view = widgets.getViewFor(widgetId)
        fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
        return (1..16).filter { view.findViewById<View>(id("row$it")).visibility == View.VISIBLE }
            .map { view.findViewById<TextView>(id("row${it}_label")).text.toString() }
    }

    @Test
    fun placedWidgetShowsVisibleAssetsThenSavedPrices() {
        val widgetId = placeWidget()

        assertEquals(AssetCatalog.assets.filter { it.defaultVisible }.map { it.label }, visibleLabels(widgetId))
        assertEquals("—", widgetText(widgetId, R.id.row1_value))
        assertEquals("henüz güncellenmedi", widgetText(widgetId, R.id.txt_updated))
        // Placing the widget writes the default settings at version 4.
        assertEquals(4, settings.getInt("settings_version", 0))

        // Waiting for the fetch that placement asked for keeps its save from racing the prices
        // saved below.
        settle()
        PriceFetchWorker.savePrices(
            app,
            JsonParser.parseString("""{"gramGoldTry": 3012.5, "gold": 2650.1, "updatedAt": "2026-12-16T10:00:00Z"}""").asJsonObject,
        )
        PriceWidget.refresh(app)
        assertEquals("₺3012.50", widgetText(widgetId, R.id.row1_value))
        assertEquals("$2650.10", widgetText(widgetId, R.id.row2_value))
        assertEquals("16.12.2026 Çar 13:00", widgetText(widgetId, R.id.txt_updated))
    }

    @Test
    fun textSizeButtonsChangeTheOffsetWithinItsLimits() {
        val widgetId = placeWidget()

        // Four clicks stop at the upper limit of 3, and row labels then draw at 13 sp.
        repeat(4) { click(widgetId, R.id.btn_text_bigger_widget) }
        assertEquals(3, settings.getInt("widget_text_size_offset", 0))
        val label = widgets.getViewFor(widgetId).findViewById<TextView>(R.id.row1_label)
        assertEquals(13f, label.textSize / app.resources.displayMetrics.scaledDensity, 0.01f)

        click(widgetId, R.id.btn_text_smaller_widget)
        assertEquals(2, settings.getInt("widget_text_size_offset", 0))
    }

    @Test
    fun autoRefreshAlarmFetchesShowsTheResultAndRearms() {
        val widgetId = placeWidget()
        settle()

        // The first alarm meets an HTTP 500, which the update line shows as an error. The second
        // alarm succeeds and must replace it with the server time.
        respond(MockResponse().setResponseCode(500))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitFor { widgetText(widgetId, R.id.txt_updated) == "hata: HTTP 500" }

        serve("""{"gramGoldTry": 3100, "updatedAt": "2026-12-16T10:05:00Z"}""")
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitFor { widgetText(widgetId, R.id.row1_value) == "₺3100.00" }
        assertEquals("16.12.2026 Çar 13:05", widgetText(widgetId, R.id.txt_updated))
        // After a successful fetch, the next alarm is armed five minutes ahead on the
        // elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun bootCompletedFetchesThroughWorkManager() {
        val widgetId = placeWidget()
        settle()
        serve("""{"gramGoldTry": 3200}""")

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { widgetText(widgetId, R.id.row1_value) == "₺3200.00" }
    }

    @Test
    fun removingTheLastWidgetCancelsTheAlarm() {
        placeWidget()
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, PriceWidget::class.java)),
        )
        waitFor { alarms.peekNextScheduledAlarm() == null }
    }

    @Test
    fun defaultsAreWrittenOnceAndUpgradesKeepTheUsersChoices() {
        PriceWidget.ensureDefaultSettings(settings)
        assertTrue(settings.getBoolean("show_gold", false))
        assertFalse(settings.getBoolean("show_thyao", true))
        assertEquals(AssetCatalog.serializeOrder(AssetCatalog.assets), settings.getString(AssetCatalog.ORDER_KEY, null))

        // Simulates a version 3 install holding the user's own choices. After the upgrade to 4,
        // gold is turned back on, but the chosen thyao visibility and the eth,btc order stay.
        settings.edit().clear().putInt("settings_version", 3).putBoolean("show_gold", false)
            .putBoolean("show_thyao", true).putString(AssetCatalog.ORDER_KEY, "eth,btc").apply()
        PriceWidget.ensureDefaultSettings(settings)
        assertTrue(settings.getBoolean("show_gold", false))
        assertTrue(settings.getBoolean("show_thyao", false))
        assertEquals("eth,btc", settings.getString(AssetCatalog.ORDER_KEY, null))
        assertEquals(4, settings.getInt("settings_version", 0))
    }

    @Test
    fun requestFetchIsThrottledUnlessForced() {
        fun fetchesRequested() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("price_fetch_now").get().size
        val now = System.currentTimeMillis()

        // A request 10 seconds after the last one is skipped. So is one made 60 seconds after a
        // request that succeeded 60 seconds ago, so neither enqueues unique work.
        prices.edit().putLong("lastFetchRequestMs", now - 10_000).apply()
        PriceFetchWorker.requestFetch(app)
        prices.edit().putLong("lastFetchRequestMs", now - 60_000).putLong("lastFetchSuccessMs", now - 60_000).apply()
        PriceFetchWorker.requestFetch(app)
        assertEquals(0, fetchesRequested())

        // force bypasses both checks and enqueues exactly one immediate fetch.
        PriceFetchWorker.requestFetch(app, force = true)
        assertEquals(1, fetchesRequested())
    }
}
