package ru.drabevan.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LedgerEntry
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.WeekProgress

/** Один ребёнок из импортированного семейного файла. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ImportedChild(
    val profile: ChildProfile,
    val ledger: List<LedgerEntry>,
    val days: List<DayProgress>,
    val weeks: List<WeekProgress>,
    val rewards: List<Reward>,
    val requests: List<RewardRequest>,
    val stories: List<Story>,
    val words: List<SavedWord>,
    // Учебные задания ребёнка; может отсутствовать в файле, пустой список не записывается.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val learningTasks: List<TaskDefinition> = emptyList(),
)
