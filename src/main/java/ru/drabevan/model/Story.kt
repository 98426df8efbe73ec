package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Сохранённая история. [generated] отличает ИИ-историю от книжной. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Story(
    val id: String,
    val topic: String,        // тема запроса (для книги — название главы)
    val text: String,
    val level: Int,           // уровень ребёнка на момент чтения
    val created: Long,
    val generated: Boolean = true,
    val position: Int = 0,    // прогресс: смещение прочитанного абзаца
    val completed: Boolean = false, // эпизод дочитан до конца (не только открыт)
    /** Взято страниц книги для генерации; null — не задано.
     *  Пишется в JSON только когда задано. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val requestedPages: Int? = null,
    /** Откуда пришла из книги; null — ИИ-история или уже отцепленная.
     *  Пишется в JSON только когда задано. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val book: BookProvenance? = null,
)
