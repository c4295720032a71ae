/*
 * Base for Robolectric tests. Each test runs against one MockWebServer started per JVM, whose
 * answer each test can swap, and a WorkManager with real executors, so fetches run on background
 * threads. The companion init puts the server URL into the pricewidget.api.url property before any
 * test reaches the network client. Because work really runs concurrently, tests poll with waitFor,
 * idling the main looper between checks. The After hook waits for the unique immediate fetch to
 * finish.
 */
package com.example.pricewidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode
import com.example.pricewidget.widget.PriceWidget
import com.example.pricewidget.worker.PriceFetchWorker
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test gets a WorkManager with its real executors and a local price server. */
abstract class AppTest {
    protected lateinit var app: Application

    protected val prices get() = PriceFetchWorker.prefs(app)
    protected val settings get() = app.getSharedPreferences("widget_settings", Context.MODE_PRIVATE)
    protected val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication()
        // Every test starts with the server failing with HTTP 500 until it calls respond or serve.
        respond(MockResponse().setResponseCode(500))
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().build(),
            ExecutorsMode.PRESERVE_EXECUTORS,
        )
    }

    /** Lets no fetch of this test run on into the next one. */
    @After
    fun finishFetches() = waitFor {
        // all on an empty list is true, so a test that asked for no fetch finishes at once.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("price_fetch_now").get().all { it.state.isFinished }
    }

    protected fun respond(response: MockResponse) {
        answer = response
    }

    protected fun serve(json: String) = respond(MockResponse().setBody(json))

    protected fun placeWidget(): Int = widgets.createWidget(PriceWidget::class.java, R.layout.widget_price)

    protected fun widgetText(widgetId: Int, viewId: Int): String =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId).text.toString()

    protected fun click(widgetId: Int, viewId: Int) {
        widgets.getViewFor(widgetId).findViewById<View>(viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the fetch that placing a widget asks for to end. */
    protected fun settle() = waitFor { prices.getLong("lastFetchFinishedMs", 0L) > 0L }

    protected fun waitFor(condition: () -> Boolean) {
        // Up to 200 tries 25 ms apart gives about five seconds before failing. The looper is idled
        // on each try so that main-thread callbacks posted by workers run.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in time")
    }

    companion object {
        /**
         * Volatile because the server dispatcher reads the answer on its own thread while tests
         * write it.
         */
        @Volatile
        private var answer = MockResponse()

        init {
            val server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer
            }
            server.start()
            System.setProperty("pricewidget.api.url", server.url("/").toString())
        }
    }
}
