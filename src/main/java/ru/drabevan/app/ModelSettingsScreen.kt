/*
 * Defines a reusable composable label reading "model source and license" in Russian.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.util.Locale

import ru.drabevan.ai.TextGenerationMode
import ru.drabevan.ai.TextModelDownload
import ru.drabevan.ai.TextModelDownloadStatus
import ru.drabevan.ai.TextModelSpec

/**
 * Its RowScope receiver lets it be passed as a button's row content slot.
 */
private val modelSourceAndLicenseText: @Composable RowScope.() -> Unit = {
    Text("Источник модели и лицензия")
}

@Composable
fun ModelSettings(
  state: LumiUiState,
  dispatch: (Action) -> Unit,
  importModel: () -> Unit
) {
  Panel(color = sky) {
    Text(
      "Рассказы с сервера",
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier.semantics { heading() }
    )
    Text(
      "Новые рассказы создаются через семейный аккаунт при наличии интернета. Выберите тему и число страниц, а сложность подстроится под навыки ребёнка."
    )
    Text(
      "Готовые рассказы сохраняются на телефоне и доступны без интернета.",
      style = MaterialTheme.typography.bodySmall
    )
    // Branch order matters: loading wins over everything, and the null check must come before the
    // account checks so that modelEnabled below is only read on a non-null configuration.
    val cloudStatus = when {
      state.cloudLoading -> "Проверяем подключение…"
      state.cloudConfiguration == null -> "Сервер сейчас недоступен. Можно читать сохранённые рассказы."
      !state.cloud.previouslyGoogleAuthenticated -> "Для новых рассказов войдите через Google."
      state.cloud.importRequired -> "Завершите выбор профилей семьи."
      state.cloudConfiguration.modelEnabled -> "Серверная модель подключена."
      else -> "Создание новых рассказов пока недоступно."
    }
    Text(cloudStatus, style = MaterialTheme.typography.bodySmall)
    // Disabled while a check is running, so repeated taps do not queue overlapping refreshes.
    SecondaryButton(
      "Проверить подключение",
      onClick = { dispatch(Action.RefreshCloud) },
      enabled = !state.cloudLoading
    )
  }
  LocalTextModels(state, dispatch, importModel)
  SpeechModelSettings(state, dispatch)
}

/** The text models the phone can run itself: where text is made, the catalog, downloads and an own GGUF file. */
@Composable
private fun LocalTextModels(state: LumiUiState, dispatch: (Action) -> Unit, importModel: () -> Unit) {
  val models = state.textModels
  Panel {
    Text("Модель на телефоне", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
    Text(if (state.modelAvailable) "Модель на телефоне готова." else "Модель на телефоне пока не выбрана.", style = MaterialTheme.typography.bodySmall)
    Text("Где создавать объяснения и задания", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      listOf(TextGenerationMode.AUTO to "Где получится", TextGenerationMode.LOCAL to "На телефоне", TextGenerationMode.SERVER to "На сервере").forEach { (mode, label) ->
        FilterChip(models.generationMode == mode, { dispatch(Action.SetGenerationMode(mode)) }, { Text(label) })
      }
    }
    if (models.catalogError.isNotBlank()) Text(models.catalogError, style = MaterialTheme.typography.bodySmall)
    SecondaryButton("Обновить список моделей", { dispatch(Action.LoadTextModelCatalog) }, enabled = state.parent)
    SecondaryButton("Выбрать свой файл GGUF", importModel, enabled = state.parent)
  }
  models.catalog.models.forEach { spec ->
    TextModelCard(spec, models.downloads[spec.id] ?: TextModelDownload(spec.id), models.selectedModelId == spec.id, state.parent, dispatch)
  }
}

@Composable
private fun TextModelCard(
  spec: TextModelSpec,
  download: TextModelDownload,
  selected: Boolean,
  canManage: Boolean,
  dispatch: (Action) -> Unit
) {
  // Keyed by spec.id, so the expanded state survives configuration changes but resets if this card
  // slot shows a different model.
  var expanded by rememberSaveable(spec.id) { mutableStateOf(false) }
  val uriHandler = LocalUriHandler.current
  Panel(
    modifier = Modifier
      .testTag("text-model-${spec.id}")
      .then(if (LocalReducedMotion.current) Modifier else Modifier.animateContentSize())
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        spec.title,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier
          .weight(1f)
          .semantics { heading() }
      )
      if (download.status == TextModelDownloadStatus.INSTALLED) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = "Проверенная модель", tint = pine)
      }
    }
    Text(spec.parameterLabel, style = MaterialTheme.typography.bodySmall)
    Text(
      "Размер: ${modelByteLabel(spec.bytes)} · Ориентир RAM: ${modelByteLabel(spec.ramRecommendedBytes)}",
      style = MaterialTheme.typography.labelLarge,
      fontFamily = numberFont
    )
    if (spec.summary.isNotBlank()) Text(spec.summary)
    if (spec.speedLabel.isNotBlank()) {
      Text(spec.speedLabel, style = MaterialTheme.typography.bodySmall)
    }
    if (spec.qualityLabel.isNotBlank()) {
      Text(
        spec.qualityLabel,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary
      )
    }
    TextButton(
      onClick = { expanded = !expanded },
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .testTag("model-details-${spec.id}")
    ) {
      Text(
        if (expanded) {
          "Скрыть возможности и ограничения"
        } else {
          "Возможности и ограничения"
        }
      )
    }
    // Each section heading appears only when its list has entries, so an empty list leaves no
    // orphaned heading.
    if (expanded) {
      if (spec.strengths.isNotEmpty()) {
        Text(
          "Что даёт эта модель",
          style = MaterialTheme.typography.titleMedium
        )
      }
      spec.strengths.forEach { capability ->
        Text("• $capability", style = MaterialTheme.typography.bodySmall)
      }
      if (spec.limitations.isNotEmpty()) {
        Text(
          "Ограничения",
          style = MaterialTheme.typography.titleMedium
        )
      }
      spec.limitations.forEach { limitation ->
        Text("• $limitation", style = MaterialTheme.typography.bodySmall)
      }
      Text(
        "GGUF · ${spec.quantization} · ${spec.license}",
        style = MaterialTheme.typography.bodySmall
      )
      if (spec.sourceUrl.isNotBlank()) {
        TextButton(
          onClick = {
            runCatching { uriHandler.openUri(spec.sourceUrl) }
          },
          modifier = Modifier
            .heightIn(min = 48.dp)
        ) { Text("Открыть карточку модели") }
      }
    }
    // Exhaustive over every download status. PAUSED and FAILED resume or retry through the same
    // DownloadTextModel action used for the first download.
    when (download.status) {
      TextModelDownloadStatus.NOT_INSTALLED -> PrimaryButton(
        "Скачать · ${modelByteLabel(spec.bytes)}",
        onClick = { dispatch(Action.DownloadTextModel(spec.id)) },
        modifier = Modifier.testTag("download-model-${spec.id}"),
        enabled = canManage
      )
      TextModelDownloadStatus.QUEUED -> {
        Text("Загрузка в очереди", style = MaterialTheme.typography.titleMedium)
        PauseModelButton(spec.id, canManage, dispatch)
      }
      TextModelDownloadStatus.DOWNLOADING -> {
        Text("Скачиваем модель…", style = MaterialTheme.typography.titleMedium)
        TransferProgress(download, spec.bytes)
        PauseModelButton(spec.id, canManage, dispatch)
      }
      TextModelDownloadStatus.VERIFYING -> {
        Text(
          "Проверяем целостность файла…",
          style = MaterialTheme.typography.titleMedium
        )
        Text(
          "Загрузка завершена. Модель станет доступна после проверки.",
          style = MaterialTheme.typography.bodySmall
        )
        PauseModelButton(spec.id, canManage, dispatch)
      }
      TextModelDownloadStatus.PAUSED -> {
        Text("Загрузка приостановлена", style = MaterialTheme.typography.titleMedium)
        TransferProgress(download, spec.bytes)
        PrimaryButton(
          "Продолжить загрузку",
          onClick = { dispatch(Action.DownloadTextModel(spec.id)) },
          enabled = canManage
        )
      }
      TextModelDownloadStatus.INSTALLED -> {
        Text(
          "Файл проверен и установлен",
          style = MaterialTheme.typography.bodySmall
        )
        // Disabled once selected, so selecting again never re-dispatches for the current model.
        PrimaryButton(
          if (selected) "Выбрана для телефона" else "Выбрать для телефона",
          onClick = { dispatch(Action.SelectTextModel(spec.id)) },
          modifier = Modifier.testTag("select-model-${spec.id}"),
          enabled = canManage && !selected
        )
      }
      TextModelDownloadStatus.FAILED -> {
        Text(
          "Не удалось завершить загрузку",
          style = MaterialTheme.typography.titleMedium,
          color = MaterialTheme.colorScheme.error
        )
        if (download.error.isNotBlank()) {
          Text(download.error, style = MaterialTheme.typography.bodySmall)
        }
        // Progress is shown only if some bytes arrived; a failure before any data shows just the
        // error.
        if (download.downloadedBytes > 0L) {
          TransferProgress(download, spec.bytes)
        }
        PrimaryButton(
          "Повторить загрузку",
          onClick = { dispatch(Action.DownloadTextModel(spec.id)) },
          enabled = canManage
        )
      }
    }
  }
}

@Composable
private fun PauseModelButton(
  id: String,
  canManage: Boolean,
  dispatch: (Action) -> Unit
) {
  // Pausing dispatches CancelTextModelDownload. Continuing later goes through DownloadTextModel.
  SecondaryButton(
    "Приостановить загрузку",
    onClick = { dispatch(Action.CancelTextModelDownload(id)) },
    enabled = canManage
  )
}

@Composable
private fun TransferProgress(download: TextModelDownload, expectedBytes: Long) {
  // Uses the spec's size until the transfer reports a positive total.
  val totalBytes = download.totalBytes?.takeIf { it > 0L } ?: expectedBytes
  // The upper bound is kept non-negative because coerceIn throws when max < min, which a negative
  // expected size would cause.
  val clampedDownloaded = download.downloadedBytes.coerceIn(0L, totalBytes.coerceAtLeast(0L))
  // A zero or negative total would divide by zero, so the bar stays empty. For example,
  // 750_000_000 of 1_500_000_000 bytes gives 0.5.
  val progress = if (totalBytes > 0L) {
    (clampedDownloaded.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
  } else {
    0f
  }
  Text(
    "${modelByteLabel(clampedDownloaded)} из ${modelByteLabel(totalBytes)}",
    style = MaterialTheme.typography.bodySmall,
    fontFamily = numberFont
  )
  LinearProgressIndicator(
    progress = { progress },
    modifier = Modifier
      .fillMaxWidth()
      .height(6.dp)
  )
}

/**
 * Decimal units (1000, not 1024). Below a gigabyte, values are truncated: 1_999_999 bytes gives "1
 * МБ". Negative input shows as "0 Б".
 */
internal fun modelByteLabel(bytes: Long): String {
  val size = bytes.coerceAtLeast(0L)
  return when {
    size < 1_000L -> "$size Б"
    size < 1_000_000L -> "${size / 1_000L} КБ"
    size < 1_000_000_000L -> "${size / 1_000_000L} МБ"
    else -> {
      val gigabytes = size / 1_000_000_000.0
      // Whole gigabytes print without decimals ("3 ГБ"). Otherwise two decimals are used:
      // 2_500_000_000 gives "2,50 ГБ".
      if (size % 1_000_000_000L == 0L) {
        "${size / 1_000_000_000L} ГБ"
      } else {
        "%.2f".format(Locale.ROOT, gigabytes).replace('.', ',') + " ГБ"
      }
    }
  }
}
