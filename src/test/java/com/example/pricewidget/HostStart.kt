package com.example.pricewidget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.example.pricewidget.widget.PriceWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on the Robolectric host as a device would, places one widget and prints what it
 * shows once the fetch from the price server (the pricewidget.api.url setting) has settled.
 */
@RunWith(RobolectricTestRunner::class)
class HostStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(PriceWidget::class.java, R.layout.widget_price)

        // The fetch has redrawn the widget once its work has finished.
        val workManager = WorkManager.getInstance(app)
        for (attempt in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            val fetches = workManager.getWorkInfosForUniqueWork("price_fetch_now").get()
            if (fetches.isNotEmpty() && fetches.all { it.state.isFinished }) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        val view = widgets.getViewFor(widgetId)
        fun text(id: Int) = view.findViewById<TextView>(id).text
        fun row(n: Int) = app.resources.getIdentifier("row$n", "id", app.packageName)
        fun cell(n: Int, part: String) = text(app.resources.getIdentifier("row${n}_$part", "id", app.packageName))
        println(text(R.id.txt_widget_title))
        for (n in 1..16) {
            if (view.findViewById<View>(row(n)).visibility == View.VISIBLE) {
                println("${cell(n, "icon")}  ${cell(n, "label")}  ${cell(n, "value")}")
            }
        }
        println(text(R.id.txt_updated))
    }
}
