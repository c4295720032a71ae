/*
 * Turns app events into background fetch scheduling and widget redraws, always working with the
 * application context. The fetch paths first set up the recurring schedules, then queue a fetch
 * and redraw the widget. A settings change either forces a fetch or only redraws.
 */
package com.example.pricewidget.update

import android.content.Context
import com.example.pricewidget.widget.PriceWidget
import com.example.pricewidget.worker.PriceFetchWorker

object WidgetUpdateCoordinator {
    fun ensureBackgroundUpdates(context: Context) {
        val appContext = context.applicationContext
        PriceFetchWorker.schedule(appContext)
        PriceWidget.scheduleAutoRefresh(appContext)
    }

    fun requestPriceRefresh(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        // The recurring schedules are set up before the one-off fetch, so every refresh path also
        // sets up background updates.
        ensureBackgroundUpdates(appContext)
        PriceFetchWorker.requestFetch(appContext, force)
        PriceWidget.refresh(appContext)
    }

    fun requestImmediatePriceRefresh(context: Context) {
        val appContext = context.applicationContext
        ensureBackgroundUpdates(appContext)
        PriceFetchWorker.requestImmediateWidgetFetch(appContext)
        PriceWidget.refresh(appContext)
    }

    fun notifyWidgetDataChanged(context: Context) {
        val appContext = context.applicationContext
        PriceWidget.refresh(appContext)
    }

    fun notifyWidgetSettingsChanged(context: Context, fetchLatest: Boolean) {
        val appContext = context.applicationContext
        if (fetchLatest) {
            // Fetching after a settings change always forces the fetch; otherwise only the redraw
            // runs.
            requestPriceRefresh(appContext, force = true)
        } else {
            notifyWidgetDataChanged(appContext)
        }
    }
}
