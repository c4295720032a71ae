/*
 * Checks PriceFetchWorker.fetchLatest against the mock server. Numeric prices are saved with two
 * decimals and non-numeric values leave the old price. HTTP errors and empty bodies become
 * distinct results, and the worker can supply a foreground notification.
 */
package com.example.pricewidget

import android.app.Notification
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.pricewidget.worker.PriceFetchWorker
import com.example.pricewidget.worker.PriceFetchWorker.FetchResult
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceFetchWorkerTest : AppTest() {
    @Test
    fun savesNumericPricesWithTwoDecimals() = runBlocking {
        // Seeds old eth and silver prices and a stale error. The response gives eth a non-number
        // and omits silver, so both old values must survive, and the success must clear the error.
        prices.edit().putString("silver", "30.10").putString("eth", "3000.00").putString("lastFetchError", "x").apply()
        // 1234.5678 rounds to 1234.57, and the integer 65000 gains two decimals to become
        // 65000.00.
        serve("""{"gold": 1234.5678, "btc": 65000, "eth": "yok", "updatedAt": "2026-12-16T10:00:00Z"}""")

        assertEquals(FetchResult.Success, PriceFetchWorker.fetchLatest(app))
        assertEquals("1234.57", prices.getString("gold", null))
        assertEquals("65000.00", prices.getString("btc", null))
        assertEquals("3000.00", prices.getString("eth", null))
        assertEquals("30.10", prices.getString("silver", null))
        assertEquals("2026-12-16T10:00:00Z", prices.getString("updatedAt", null))
        assertFalse(prices.contains("lastFetchError"))
    }

    @Test
    fun httpErrorIsSavedAsTheError() = runBlocking {
        respond(MockResponse().setResponseCode(500))

        assertEquals(FetchResult.Error("HTTP 500"), PriceFetchWorker.fetchLatest(app))
        assertEquals("HTTP 500", prices.getString("lastFetchError", null))
    }

    @Test
    fun emptyBodyIsRetried() = runBlocking {
        // A 204 carries no body. fetchLatest reports this as EmptyResponse, and doWork turns it
        // into a retry rather than a failure.
        respond(MockResponse().setResponseCode(204))

        assertEquals(FetchResult.EmptyResponse, PriceFetchWorker.fetchLatest(app))
        val worker = TestListenableWorkerBuilder<PriceFetchWorker>(app).build()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }

    @Test
    fun expeditedFetchCanRunAsAForegroundServiceBeforeAndroid12() = runBlocking {
        val info = TestListenableWorkerBuilder<PriceFetchWorker>(app).build().getForegroundInfo()
        assertEquals("Fiyatlar güncelleniyor", info.notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
