/*
 * Stand-in for the native llama.cpp layer (JNI library) that cannot be had. It accepts only a GGUF
 * file and writes its answer from the chat prompt: a word's explanation from the word and its
 * context, or four cause-and-effect steps on the topic, one word per token up to maxTokens, until
 * cancel() is called. Other prompts get a short refusal that the callers' checks reject.
 */
package ru.drabevan.ai

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object NativeLlama {
    private val cancelled = AtomicBoolean()

    fun generate(modelPath: String, promptUtf8: ByteArray, maxTokens: Int, seed: Int): ByteArray {
        require(hasGgufHeader(File(modelPath))) { "Файл модели не открывается" }
        cancelled.set(false)
        val user = promptUtf8.toString(Charsets.UTF_8).substringAfter("<|im_start|>user\n").substringBefore("<|im_end|>")
        val limit = Regex("до (\\d+) (простых )?слов").find(user)?.groupValues?.get(1)?.toInt() ?: 25
        val word = Regex("Слово: «(.*?)»\\. Контекст: «(.*?)»").find(user)
        val topic = Regex("Тема: «?([^».]*)").find(user)?.groupValues?.get(1)?.trim()
        val answer = when {
            word != null -> {
                val (term, context) = word.destructured
                "${term.replaceFirstChar(Char::uppercase)} — это слово из фразы «${context.trim().trimEnd('.', '!', '?')}»".split(" ").take(limit).joinToString(" ") + "."
            }
            topic != null && "событие" in user -> listOf(
                "Однажды дети решили: ${topic.split(" ").take(limit - 3).joinToString(" ")}.",
                "Для этого они собрали всё нужное.",
                "Потом они долго и старательно трудились.",
                "Поэтому в конце всё получилось.",
            ).joinToString("\n")
            else -> "Эта модель пока умеет только объяснять слова."
        }
        val tokens = answer.split(" ")
        return tokens.take(maxTokens).takeWhile { !cancelled.get() }.joinToString(" ").toByteArray(Charsets.UTF_8)
    }

    fun cancel() = cancelled.set(true)
}
