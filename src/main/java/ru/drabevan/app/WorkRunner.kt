/*
 * Runs a task, rethrowing cancellation and passing any other failure's message, or a fallback
 * text, to fail.
 */
package ru.drabevan.app

import java.util.concurrent.CancellationException

internal suspend fun LumiViewModel.runWork(block: suspend () -> Unit) {
    try { block() } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        fail(error.message ?: "Попробуй ещё раз")
    }
}
