/*
 * Downloads one local text model in a WorkManager background job shown as a foreground
 * notification. The model description arrives as JSON in the input data; the worker validates it,
 * then lets the shared store run the transfer. Each progress callback updates both the work
 * progress and the notification. Cancellation, network errors and other failures are each reported
 * to the store with the current partial file size.
 */
package ru.drabevan.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class TextModelDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    private val store = TextModelStore.get(applicationContext)
    /**
     * Decoded on first access; a missing input makes error throw, which the general catch turns
     * into failure.
     */
    private val spec by lazy {
        Json.decodeFromString(
            TextModelSpec.serializer(),
            inputData.getString("model-spec") ?: error("Нет описания модели"),
        )
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(0, false)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // The single spec is wrapped in a one-model catalog so the catalog rules can check it.
            TextModelCatalogPolicy.validate(TextModelCatalog(models = listOf(spec), catalogVersion = "worker"))
            // Starts from bytes already recorded for this id, so a resumed download shows its real
            // percentage.
            setForeground(foreground(store.state.value.downloads[spec.id]?.downloadedBytes ?: 0, false))
            // The work id serves as the owner of this download in the store.
            store.execute(spec, id.toString()) { bytes, verifying ->
                setProgress(workDataOf("bytes" to bytes, "total" to spec.bytes))
                setForeground(foreground(bytes, verifying))
            }
            Result.success()
        } catch (exception: CancellationException) {
            // Record the paused state even though the coroutine is being cancelled.
            withContext(NonCancellable) {
                // Wrapped so a failing report cannot replace the cancellation being rethrown.
                runCatching {
                    store.report(spec, id.toString(), TextModelDownloadStatus.PAUSED, partialBytes())
                }
            }
            // Rethrown so WorkManager sees the job as cancelled rather than finished.
            throw exception
        } catch (exception: IOException) {
            // runAttemptCount starts at 0, so attempts 0 to 4 are retried as PAUSED and the
            // attempt numbered 5 is marked FAILED.
            val retry = runAttemptCount < 5
            store.report(
                spec = spec,
                owner = id.toString(),
                status = if (retry) TextModelDownloadStatus.PAUSED else TextModelDownloadStatus.FAILED,
                bytes = partialBytes(),
                error = "Связь прервалась. Загрузка сохранена и может быть продолжена",
            )
            if (retry) Result.retry() else Result.failure()
        } catch (exception: Exception) {
            runCatching {
                store.report(
                    spec = spec,
                    owner = id.toString(),
                    status = TextModelDownloadStatus.FAILED,
                    bytes = partialBytes(),
                    error = exception.message ?: "Не удалось проверить модель",
                )
            }
            Result.failure()
        }
    }

    /**
     * Progress is read from the size of the partial file on disk, not from the store's state.
     */
    private fun partialBytes(): Long =
        TextModelTransfer(ModelTransferHttp()).partialFile(spec, store.directory).length()

    private fun foreground(bytes: Long, verifying: Boolean): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called on every update; creating a channel that already exists changes nothing.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Локальные модели", NotificationManager.IMPORTANCE_LOW))
        // Bytes are capped at the total so the bar never exceeds 100; 50 of 200 bytes gives 25.
        val percent = ((bytes.coerceAtMost(spec.bytes) * 100) / spec.bytes).toInt()
        val notification = Notification.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Lumi · ${spec.title}")
            .setContentText(if (verifying) "Проверяем модель…" else "Загрузка модели: $percent%")
            .setProgress(100, percent, verifying)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Приостановить", WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)).build())
            .build()
        // Masking keeps the low 16 bits, so ids fall between 10000 and 75535.
        val notificationId = 10_000 + (spec.id.hashCode() and 0xFFFF)
        // API 29 and later expect a foreground service type, here data sync.
        return if (android.os.Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(notificationId, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    private companion object {
        const val CHANNEL = "lumi-local-models"
    }
}
