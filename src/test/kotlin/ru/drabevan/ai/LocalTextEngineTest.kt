/*
 * Checks LocalTextEngine's text results against a tiny model file. It covers a word definition
 * built from the given phrase, a four-step story sequence whose first two steps are fixed, and the
 * message returned when the model file does not exist.
 */
package ru.drabevan.ai

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LocalTextEngineTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun explainsAWordAndBuildsAStoryOrderSequence() = runBlocking {
        // The model file is just eight bytes, beginning with the GGUF marker.
        val model = temp.newFile("model.gguf").apply { writeBytes("GGUF".toByteArray() + byteArrayOf(3, 0, 0, 0)) }
        val engine = LocalTextEngine()
        assertEquals(
            "Опушка — это слово из фразы «Лиса вышла на опушку леса».",
            engine.definition(model.path, "опушка", "Лиса вышла на опушку леса.", 7).getOrThrow(),
        )
        // The sequence must have four steps, and only the first two are compared word for word.
        val steps = engine.sequence(model.path, "посадить дерево", 7).getOrThrow()
        assertEquals(listOf("Однажды дети решили: посадить дерево.", "Для этого они собрали всё нужное."), steps.take(2))
        assertEquals(4, steps.size)
    }

    @Test
    fun aMissingModelFileGivesTheEngineMessage() = runBlocking {
        // The path points into the temporary folder, at a file that is never created.
        val result = LocalTextEngine().definition(File(temp.root, "gone.gguf").path, "опушка", "Лиса вышла на опушку.", 7)
        assertEquals("Сначала скачайте и выберите модель в родительском разделе «Модели»", result.exceptionOrNull()?.message)
    }
}
