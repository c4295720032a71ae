/*
 * Fetches asset prices over Retrofit in a WorkManager worker, caches them in the "prices"
 * SharedPreferences and calls PriceWidget.refresh once each run ends. Runs are started in one of
 * three ways: schedule enqueues a periodic job, runNow enqueues a one-off job, and requestFetch
 * enqueues a one-off job only when throttling allows it. In doWork, markFetchStarted runs first,
 * then fetchLatest, then markFetchFinished. fetchLatest writes either the prices via savePrices or
 * an error message via saveFetchError. The lastFetch* timestamps and lastFetchError are the state
 * these calls share with each other and with readers of the same preferences.
 */
package com.example.pricewidget.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.pricewidget.R
import com.example.pricewidget.model.AssetCatalog
import com.example.pricewidget.network.RetrofitClient
import com.example.pricewidget.widget.PriceWidget
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PriceFetchWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    /**
     * Each outcome maps to a different WorkManager result in doWork, so adding a subclass requires
     * a new branch there.
     */
    sealed class FetchResult {
        data object Success : FetchResult()
        data class Error(val message: String) : FetchResult()
        data object EmptyResponse : FetchResult()
    }

    /**
     * The finally block records the finish time and refreshes the widget even when fetchLatest
     * rethrows a cancellation.
     */
    override suspend fun doWork(): Result {
        markFetchStarted(context)
        val result: FetchResult
        try {
            result = fetchLatest(context)
        } finally {
            markFetchFinished(context)
            PriceWidget.refresh(context)
        }
        return when (result) {
            FetchResult.Success -> Result.success()
            // An empty body is treated as temporary: retry reschedules using the request's backoff
            // criteria, while any Error ends this run as failed.
            FetchResult.EmptyResponse -> Result.retry()
            is FetchResult.Error -> Result.failure()
        }
    }

    /**
     * Before Android 12 an expedited fetch runs as a foreground service, which shows this
     * notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Notification channels exist only from API 26. Creating a channel with an id that is
        // already registered does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "Fiyat güncelleme", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Fiyatlar güncelleniyor")
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    companion object {
        const val WORK_NAME = "price_fetch"
        /**
         * This name is kept separate from WORK_NAME so that REPLACE in runNow never cancels the
         * periodic job.
         */
        private const val NOW_WORK_NAME = "price_fetch_now"
        private const val NOTIFICATION_CHANNEL_ID = "price_fetch"
        private const val NOTIFICATION_ID = 1

        /**
         * This method does not set lastFetchRequestMs or refresh the widget; callers outside
         * doWork must do those themselves.
         */
        suspend fun fetchLatest(context: Context): FetchResult {
            // Every Exception but a cancellation is caught here and turned into a stored error
            // message, so callers only ever see a FetchResult or the cancellation.
            return try {
                // Senkron Retrofit çağrısı (execute()) IO dispatcher'da çalışır
                Log.d("PriceFetch", "fetchLatest: HTTP isteği başlıyor")
                val response = withContext(Dispatchers.IO) {
                    // execute() blocks the calling thread, which is why the call runs on the IO
                    // dispatcher.
                    RetrofitClient.api.getPricesCall().execute()
                }
                Log.d("PriceFetch", "fetchLatest: yanıt alındı - code=${response.code()}")
                // A non-2xx code becomes Error, while a 2xx response with a null body becomes
                // EmptyResponse.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        Log.d("PriceFetch", "fetchLatest: fiyatlar kaydediliyor")
                        // Fiyatlar da IO üzerinde kaydedilir
                        withContext(Dispatchers.IO) {
                            savePrices(context, body)
                        }
                        Log.d("PriceFetch", "fetchLatest: başarılı")
                        FetchResult.Success
                    } else {
                        Log.w("PriceFetch", "fetchLatest: boş yanıt")
                        saveFetchError(context, "Boş cevap")
                        FetchResult.EmptyResponse
                    }
                } else {
                    val msg = "HTTP ${response.code()}"
                    Log.w("PriceFetch", "fetchLatest: $msg")
                    saveFetchError(context, msg)
                    FetchResult.Error(msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("PriceFetch", "fetchLatest: Exception - ${e.javaClass.simpleName}: ${e.message}", e)
                // For example, a timeout stores "SocketTimeoutException: timeout", and a null
                // message stores "SocketTimeoutException: Bilinmeyen hata".
                val msg = "${e.javaClass.simpleName}: ${e.message ?: "Bilinmeyen hata"}"
                saveFetchError(context, msg)
                FetchResult.Error(msg)
            }
        }

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("prices", Context.MODE_PRIVATE)

        /**
         * Only catalog keys whose values are JSON numbers are written. A quoted "34.5" is skipped,
         * and any key skipped or missing keeps its previous stored value.
         */
        fun savePrices(context: Context, prices: JsonObject) {
            val editor = prefs(context).edit()
            for (asset in AssetCatalog.assets) {
                val el = prices.get(asset.key)
                if (el != null && !el.isJsonNull && el.isJsonPrimitive && el.asJsonPrimitive.isNumber) {
                    // Locale.US forces a dot as the decimal separator, so 34.567 is stored as
                    // "34.57" on every device locale.
                    editor.putString(asset.key, String.format(Locale.US, "%.2f", el.asDouble))
                }
            }
            // asString throws if updatedAt is an object or array. The exception reaches
            // fetchLatest's catch before apply, so none of this response is saved.
            prices.get("updatedAt")?.takeIf { !it.isJsonNull }?.let { editor.putString("updatedAt", it.asString) }
            editor.putLong("lastFetchSuccessMs", System.currentTimeMillis())
            editor.putLong("lastFetchFinishedMs", System.currentTimeMillis())
            // A success clears any earlier error message.
            editor.remove("lastFetchError")
            editor.apply()
        }

        fun markFetchStarted(context: Context) {
            // The previous error is cleared at start, so it does not show while the new fetch is
            // still running.
            prefs(context)
                .edit()
                .putLong("lastFetchRequestMs", System.currentTimeMillis())
                .remove("lastFetchError")
                .apply()
        }

        fun saveFetchError(context: Context, message: String) {
            prefs(context)
                .edit()
                .putString("lastFetchError", message)
                .putLong("lastFetchFinishedMs", System.currentTimeMillis())
                .apply()
        }

        fun markFetchFinished(context: Context) {
            // Runs after savePrices or saveFetchError and overwrites their finish time with a
            // slightly later one.
            prefs(context)
                .edit()
                .putLong("lastFetchFinishedMs", System.currentTimeMillis())
                .apply()
        }

        /** 15 dakikada bir periyodik fetch planlar (ağ bağlantısı gerekir). */
        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval. With linear backoff, retries
            // wait 5, 10, 15 minutes and so on.
            val request = PeriodicWorkRequestBuilder<PriceFetchWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    5,
                    TimeUnit.MINUTES,
                )
                .build()

            // UPDATE changes the spec of an existing periodic job instead of cancelling it and
            // queuing a new one.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        /**
         * REPLACE cancels any pending or running one-off fetch before enqueuing the new one.
         * Expedited runs fall back to normal work when the expedited quota runs out.
         */
        fun runNow(context: Context, expedited: Boolean = false) {
            val builder = OneTimeWorkRequestBuilder<PriceFetchWorker>()
            if (expedited) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                builder.build(),
            )
        }

        fun requestFetch(context: Context, force: Boolean = false) {
            val prefs = prefs(context)
            val now = System.currentTimeMillis()
            // lastFetchRequestMs is written when the worker starts, not here, so calls made before
            // it starts are throttled only by REPLACE. Missing keys default to 0, so the first
            // call always passes.
            val lastRequest = prefs.getLong("lastFetchRequestMs", 0L)
            val lastSuccess = prefs.getLong("lastFetchSuccessMs", 0L)
            val recentlyRequested = now - lastRequest < TimeUnit.SECONDS.toMillis(30)
            // For example, a request 20 s ago blocks a fetch, and so does a success 10 minutes
            // ago; force skips both checks.
            val staleSuccess = now - lastSuccess >= TimeUnit.MINUTES.toMillis(15)

            if (force || (!recentlyRequested && staleSuccess)) {
                runNow(context, expedited = force)
            }
        }

        fun requestImmediateWidgetFetch(context: Context) {
            // This call skips requestFetch's throttle and always asks for expedited work.
            runNow(context, expedited = true)
        }
    }
}
