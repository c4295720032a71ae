/*
 * Draws a home-screen widget that lists up to sixteen asset prices read from shared preferences,
 * and starts the fetches that fill those preferences. Platform callbacks and the widget's own
 * broadcasts enter through onReceive and onUpdate. Refresh actions run a fetch in a coroutine kept
 * alive by goAsync, then redraw every placed widget through the companion refresh, which calls
 * render. The "widget_settings" file holds asset visibility, order and a text-size offset, while
 * the worker's preferences hold prices and fetch-status timestamps. A one-shot elapsed-time alarm
 * is re-armed after each finished fetch, giving a five-minute refresh loop that onDisabled
 * cancels.
 */
package com.example.pricewidget.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.example.pricewidget.R
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.ui.RefreshActivity
import com.example.pricewidget.ui.SettingsActivity
import com.example.pricewidget.update.WidgetUpdateCoordinator
import com.example.pricewidget.util.TimeFormatter
import com.example.pricewidget.worker.PriceFetchWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class PriceWidget : AppWidgetProvider() {

    /**
     * Groups the four view ids of one row so that render and applyTextSizes can walk all rows by
     * index.
     */
    private data class RowIds(
        val containerId: Int,
        val iconId: Int,
        val labelId: Int,
        val valueId: Int,
    )

    /**
     * Defaults are written before render reads the visibility and order keys from the same file.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        ensureDefaultSettings(context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE))
        WidgetUpdateCoordinator.requestPriceRefresh(context)
        render(context, appWidgetManager, appWidgetIds)
    }

    private fun render(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = PriceFetchWorker.prefs(context)
        val settings = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
        // The order of this list decides which asset goes into which layout row, and its size of
        // 16 caps how many assets can show.
        val rowIds = listOf(
            RowIds(R.id.row1, R.id.row1_icon, R.id.row1_label, R.id.row1_value),
            RowIds(R.id.row2, R.id.row2_icon, R.id.row2_label, R.id.row2_value),
            RowIds(R.id.row3, R.id.row3_icon, R.id.row3_label, R.id.row3_value),
            RowIds(R.id.row4, R.id.row4_icon, R.id.row4_label, R.id.row4_value),
            RowIds(R.id.row5, R.id.row5_icon, R.id.row5_label, R.id.row5_value),
            RowIds(R.id.row6, R.id.row6_icon, R.id.row6_label, R.id.row6_value),
            RowIds(R.id.row7, R.id.row7_icon, R.id.row7_label, R.id.row7_value),
            RowIds(R.id.row8, R.id.row8_icon, R.id.row8_label, R.id.row8_value),
            RowIds(R.id.row9, R.id.row9_icon, R.id.row9_label, R.id.row9_value),
            RowIds(R.id.row10, R.id.row10_icon, R.id.row10_label, R.id.row10_value),
            RowIds(R.id.row11, R.id.row11_icon, R.id.row11_label, R.id.row11_value),
            RowIds(R.id.row12, R.id.row12_icon, R.id.row12_label, R.id.row12_value),
            RowIds(R.id.row13, R.id.row13_icon, R.id.row13_label, R.id.row13_value),
            RowIds(R.id.row14, R.id.row14_icon, R.id.row14_label, R.id.row14_value),
            RowIds(R.id.row15, R.id.row15_icon, R.id.row15_label, R.id.row15_value),
            RowIds(R.id.row16, R.id.row16_icon, R.id.row16_label, R.id.row16_value),
        )

        // Assets are put in the saved order, hidden ones are dropped, and the rest are cut to the
        // row count; for example, 20 visible assets leave the last 4 undrawn.
        val orderedAssets = AssetCatalog.orderedAssets(settings.getString(AssetCatalog.ORDER_KEY, null))
            .filter { asset -> settings.getBoolean(asset.settingKey, asset.defaultVisible) }
            .take(rowIds.size)
        // The offset is clamped to -2..3 on read as well, so a stored out-of-range value cannot
        // push sizes past the range that changeTextSize allows.
        val textSizeOffset = settings.getInt(TEXT_SIZE_OFFSET_KEY, 0)
            .coerceIn(MIN_TEXT_SIZE_OFFSET, MAX_TEXT_SIZE_OFFSET)

        // Every widget instance gets the same content; only the request codes of its
        // PendingIntents depend on the widget id.
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_price)
            val editIntent = Intent(context, SettingsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the widget id as the request code gives each widget its own PendingIntent, and
            // FLAG_IMMUTABLE stops the sender's intent from being altered by the host.
            val editPending = PendingIntent.getActivity(
                context,
                widgetId,
                editIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.btn_edit_widget, editPending)

            // Refresh opens an activity rather than sending a broadcast, and its request code is
            // offset by 10000, so widget 5 uses 10005.
            views.setOnClickPendingIntent(R.id.btn_refresh_widget, refreshPendingIntent(context, widgetId))
            // The text-size buttons broadcast back to this provider; the offset is one global
            // setting, so all widgets share these two PendingIntents.
            views.setOnClickPendingIntent(R.id.btn_text_smaller_widget, textSizePendingIntent(context, bigger = false))
            views.setOnClickPendingIntent(R.id.btn_text_bigger_widget, textSizePendingIntent(context, bigger = true))
            // Sizes are reapplied on every draw because each RemoteViews is built fresh from the
            // layout.
            applyTextSizes(views, rowIds, textSizeOffset)

            rowIds.forEachIndexed { index, ids ->
                val asset = orderedAssets.getOrNull(index)
                // Rows past the last chosen asset are set to GONE, so they take no space instead
                // of showing blank text.
                if (asset == null) {
                    views.setViewVisibility(ids.containerId, View.GONE)
                } else {
                    val value = prefs.getString(asset.key, null)
                    views.setTextViewText(ids.iconId, asset.icon)
                    views.setTextColor(ids.iconId, asset.color)
                    views.setTextViewText(ids.labelId, asset.label)
                    // A missing price shows a dash without the prefix; a stored price is shown as
                    // the prefix followed by the stored text unchanged.
                    views.setTextViewText(ids.valueId, value?.let { asset.pricePrefix + it } ?: "—")
                    views.setTextColor(ids.valueId, asset.color)
                    views.setViewVisibility(ids.containerId, View.VISIBLE)
                }
            }

            val updatedAt = prefs.getString("updatedAt", null)
            val lastFetchRequestedAt = prefs.getLong("lastFetchRequestMs", 0L)
            val lastFetchSucceededAt = prefs.getLong("lastFetchSuccessMs", 0L)
            val lastFetchFinishedAt = prefs.getLong("lastFetchFinishedMs", 0L)
            val lastFetchError = prefs.getString("lastFetchError", null)
            // A fetch counts as settled at whichever of the success or finish stamps is newer;
            // both read as 0 when they were never written.
            val lastSettledAt = maxOf(lastFetchSucceededAt, lastFetchFinishedAt)
            // A fetch counts as running when no error is stored, the request is newer than the
            // last settle, and less than 20 s have passed. For example, a request at 100000, a
            // finish at 90000 and a current time of 110000 give 10000 < 20000, so it is running.
            // After 20 s the status stops showing as running even if no finish was recorded.
            val isFetchRunning = lastFetchError == null &&
                lastFetchRequestedAt > lastSettledAt &&
                System.currentTimeMillis() - lastFetchRequestedAt < FETCH_STATUS_TIMEOUT_MS
            // The order of checks is error, then running, then the timestamp, then the
            // never-updated text, so a stored error takes precedence over everything else.
            val updatedText = when {
                lastFetchError != null -> "hata: $lastFetchError"
                isFetchRunning -> "yenileniyor..."
                // If TimeFormatter returns null, the raw value is cut to 16 characters and T is
                // replaced by a space, so the form YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM.
                updatedAt != null -> TimeFormatter.turkeyTime(updatedAt) ?: updatedAt.take(16).replace("T", " ")
                else -> "henüz güncellenmedi"
            }
            views.setTextViewText(R.id.txt_updated, updatedText)
            // This replaces the widget's whole view set, so every field has to be set above on
            // each pass.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * When the first widget is placed, background updates are set up and a fetch is requested at
     * once.
     */
    override fun onEnabled(context: Context) {
        WidgetUpdateCoordinator.ensureBackgroundUpdates(context)
        PriceFetchWorker.requestFetch(context, true)
    }

    /**
     * When the last widget is removed, the pending auto-refresh alarm is cancelled, which stops
     * the self-rescheduling loop.
     */
    override fun onDisabled(context: Context) {
        cancelAutoRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("PriceWidget", "onReceive action=${intent.action}")
        // The custom actions return before super.onReceive, so AppWidgetProvider never sees them;
        // manual and alarm refreshes share one path.
        if (intent.action == ACTION_REFRESH) {
            fetchNowFromReceiver(context)
            return
        }
        if (intent.action == ACTION_AUTO_REFRESH) {
            fetchNowFromReceiver(context)
            return
        }
        if (intent.action == ACTION_TEXT_SIZE_UP) {
            changeTextSize(context, delta = 1)
            return
        }
        if (intent.action == ACTION_TEXT_SIZE_DOWN) {
            changeTextSize(context, delta = -1)
            return
        }
        super.onReceive(context, intent)
        // Once super has dispatched to onUpdate and the other callbacks, update, boot and
        // package-replaced broadcasts also request a refresh with the flag set to true.
        if (
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            WidgetUpdateCoordinator.requestPriceRefresh(context, true)
        }
    }

    /**
     * The clamped offset is written only when it changes, but the widgets are redrawn either way;
     * at 3, a further +1 clamps back to 3, nothing is stored, and the widgets are redrawn.
     */
    private fun changeTextSize(context: Context, delta: Int) {
        val appContext = context.applicationContext
        val settings = appContext.getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
        val current = settings.getInt(TEXT_SIZE_OFFSET_KEY, 0)
        val next = (current + delta).coerceIn(MIN_TEXT_SIZE_OFFSET, MAX_TEXT_SIZE_OFFSET)
        if (next != current) {
            settings.edit().putInt(TEXT_SIZE_OFFSET_KEY, next).apply()
        }
        refresh(appContext)
    }

    /**
     * Runs the fetch inside the broadcast itself: goAsync keeps the receiver alive, and every exit
     * from the coroutine reaches pendingResult.finish through the finally block.
     */
    private fun fetchNowFromReceiver(context: Context) {
        val appContext = context.applicationContext
        val pendingResult = goAsync()
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceWidget:AutoRefresh")
        Log.d("PriceWidget", "fetchNowFromReceiver: doğrudan alarm yenilemesi başlıyor")
        WidgetUpdateCoordinator.ensureBackgroundUpdates(appContext)
        PriceFetchWorker.markFetchStarted(appContext)
        // Redraws once before the fetch starts and once more in finally after it ends.
        refresh(appContext)
        // This is a fresh scope on the IO dispatcher with no reference kept, so it ends only when
        // the fetch completes, fails or times out.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The 20 s acquire timeout releases the lock by itself as an upper bound, and the
                // fetch gets 18 s, which leaves 2 s for the finally steps.
                wakeLock.acquire(20_000)
                // When time runs out, withTimeout throws TimeoutCancellationException, which is an
                // Exception, so it is saved below like any other fetch failure.
                withTimeout(18_000) {
                    PriceFetchWorker.fetchLatest(appContext)
                }
            } catch (error: Exception) {
                // The saved message is the exception's simple class name plus its message, or the
                // fallback text when the message is null.
                val errorMessage = "${error.javaClass.simpleName}: ${error.message ?: "Yenileme başarısız"}"
                PriceFetchWorker.saveFetchError(appContext, errorMessage)
            } finally {
                PriceFetchWorker.markFetchFinished(appContext)
                // The alarm is one-shot, so each finished fetch, failed or not, arms the next one
                // while a widget is placed; that keeps auto-refresh going every five minutes.
                val widgetIds = AppWidgetManager.getInstance(appContext)
                    .getAppWidgetIds(ComponentName(appContext, PriceWidget::class.java))
                if (widgetIds.isNotEmpty()) {
                    scheduleAutoRefresh(appContext)
                }
                refresh(appContext)
                // The isHeld check guards the release, since the acquire timeout may already have
                // freed the lock and releasing a lock that is not held throws.
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * onReceive matches these action strings, and the PendingIntents below set the same
         * values, which is how taps and alarms come back to this provider.
         */
        private const val ACTION_REFRESH = "com.example.pricewidget.action.REFRESH"
        private const val ACTION_AUTO_REFRESH = "com.example.pricewidget.action.AUTO_REFRESH"
        private const val ACTION_TEXT_SIZE_UP = "com.example.pricewidget.action.TEXT_SIZE_UP"
        private const val ACTION_TEXT_SIZE_DOWN = "com.example.pricewidget.action.TEXT_SIZE_DOWN"
        private const val TEXT_SIZE_OFFSET_KEY = "widget_text_size_offset"
        private const val MIN_TEXT_SIZE_OFFSET = -2
        private const val MAX_TEXT_SIZE_OFFSET = 3
        /**
         * This matches the wake-lock timeout in fetchNowFromReceiver; a request older than this no
         * longer shows as running.
         */
        private const val FETCH_STATUS_TIMEOUT_MS = 20_000L
        private const val TITLE_TEXT_SIZE_SP = 11f
        private const val ROW_TEXT_SIZE_SP = 10f
        /**
         * Only this size has the 7 sp floor in applyTextSizes.
         */
        private const val UPDATED_TEXT_SIZE_SP = 8f
        /**
         * Fixed request codes, together with the alarm's 42000, give one shared PendingIntent per
         * action across all widgets.
         */
        private const val TEXT_SIZE_UP_REQUEST_CODE = 42001
        private const val TEXT_SIZE_DOWN_REQUEST_CODE = 42002
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val AUTO_REFRESH_INTERVAL_MS = 5L * 60L * 1000L
        private const val AUTO_REFRESH_REQUEST_CODE = 42000

        /**
         * Redraws every placed instance of this provider; a throwaway instance is created only to
         * reach the private render.
         */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, PriceWidget::class.java))
            PriceWidget().render(context, manager, ids)
        }

        private fun refreshPendingIntent(context: Context, widgetId: Int): PendingIntent {
            val intent = Intent(context, RefreshActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            return PendingIntent.getActivity(
                context,
                widgetId + 10000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun textSizePendingIntent(context: Context, bigger: Boolean): PendingIntent {
            val intent = Intent(context, PriceWidget::class.java).apply {
                action = if (bigger) ACTION_TEXT_SIZE_UP else ACTION_TEXT_SIZE_DOWN
            }
            return PendingIntent.getBroadcast(
                context,
                if (bigger) TEXT_SIZE_UP_REQUEST_CODE else TEXT_SIZE_DOWN_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Every text size is its base size plus the offset. With offset -2, rows are 8 sp and the
         * title 9 sp, while the updated line would be 6 sp but is held at 7 sp.
         */
        private fun applyTextSizes(views: RemoteViews, rowIds: List<RowIds>, offset: Int) {
            views.setTextViewTextSize(R.id.txt_widget_title, TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP + offset)
            views.setTextViewTextSize(
                R.id.txt_updated,
                TypedValue.COMPLEX_UNIT_SP,
                (UPDATED_TEXT_SIZE_SP + offset).coerceAtLeast(7f),
            )
            rowIds.forEach { ids ->
                views.setTextViewTextSize(ids.iconId, TypedValue.COMPLEX_UNIT_SP, ROW_TEXT_SIZE_SP + offset)
                views.setTextViewTextSize(ids.labelId, TypedValue.COMPLEX_UNIT_SP, ROW_TEXT_SIZE_SP + offset)
                views.setTextViewTextSize(ids.valueId, TypedValue.COMPLEX_UNIT_SP, ROW_TEXT_SIZE_SP + offset)
            }
        }

        /**
         * The intent is built the same way every time, so the PendingIntent made for cancel
         * matches the scheduled one, and FLAG_UPDATE_CURRENT reuses it.
         */
        private fun autoRefreshPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, PriceWidget::class.java).apply {
                action = ACTION_AUTO_REFRESH
            }
            return PendingIntent.getBroadcast(
                context,
                AUTO_REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        fun scheduleAutoRefresh(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Elapsed-realtime counts from boot and ignores wall-clock changes, and the WAKEUP
            // type wakes the device to deliver the broadcast.
            val triggerAt = SystemClock.elapsedRealtime() + AUTO_REFRESH_INTERVAL_MS
            val pendingIntent = autoRefreshPendingIntent(context)
            try {
                // From Android 12 on, exact alarms need permission, so canScheduleExactAlarms
                // chooses between exact and inexact; a SecurityException on any branch also falls
                // back to inexact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        // Scheduling with an equal PendingIntent replaces any pending alarm, so
                        // repeated calls leave only one alarm.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerAt,
                            pendingIntent,
                        )
                    } else {
                        alarmManager.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerAt,
                            pendingIntent,
                        )
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent,
                    )
                }
            } catch (e: SecurityException) {
                // Exact alarms not permitted; fall back to an inexact one
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    pendingIntent,
                )
            }
        }

        private fun cancelAutoRefresh(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(autoRefreshPendingIntent(context))
        }

        /**
         * Runs once per settings version: a stored version at or above
         * AssetCatalog.SETTINGS_VERSION returns at once, and a stored 0 marks a fresh install.
         */
        fun ensureDefaultSettings(settings: SharedPreferences) {
            val version = settings.getInt("settings_version", 0)
            if (version >= AssetCatalog.SETTINGS_VERSION) {
                return
            }

            val editor = settings.edit()
            // Fresh installs get every asset's default; upgrades only switch on default-visible assets
            AssetCatalog.assets.forEach { asset ->
                if (version == 0 || asset.defaultVisible) {
                    editor.putBoolean(asset.settingKey, asset.defaultVisible)
                }
            }
            // An existing order is kept; only a missing one is filled with the catalog order.
            if (!settings.contains(AssetCatalog.ORDER_KEY)) {
                editor.putString(AssetCatalog.ORDER_KEY, AssetCatalog.serializeOrder(AssetCatalog.assets))
            }
            editor.putBoolean("defaults_initialized", true)
            // The version is written in the same batch as the defaults, and apply commits that
            // batch asynchronously.
            editor.putInt("settings_version", AssetCatalog.SETTINGS_VERSION).apply()
        }
    }
}
