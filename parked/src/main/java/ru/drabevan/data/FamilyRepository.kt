package ru.drabevan.data

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import retrofit2.HttpException

class FamilyRepository {
    /**
     * Every exception except cancellation ends as a FamilyFailure inside Result; FamilyFailure
     * passes through unchanged.
     */
    private suspend fun <T> guarded(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a failed Result; it
        // must stay ahead of the catch-all Exception branch.
        throw cancelled
    } catch (error: FamilyFailure) {
        Result.failure(error)
    } catch (error: IllegalArgumentException) {
        Result.failure(
            FamilyFailure(error.message ?: "Проверь введённые данные")
        )
    } catch (error: HttpException) {
        // An unreadable or non-JSON error body yields null here, so the status-code message below
        // is used instead.
        val body = runCatching {
            val raw = error.response()?.errorBody()?.string().orEmpty()
            json.decodeFromString<ApiMessage>(raw)
        }.getOrNull()
        // The server revoked the session: drop the offline identity and refresh the cloud state.
        if (body?.code == "session_revoked") {
            credentials.revokeOfflineIdentity()
            parentUntil = 0L
            updateCloudState()
        }
        Result.failure(
            FamilyFailure(
                body?.message?.takeIf(String::isNotBlank)
                    ?: when (error.code()) {
                        401 -> "Повторите вход в аккаунт"
                        else -> "Сервер временно недоступен"
                    },
                body?.code.orEmpty()
            )
        )
    } catch (error: IOException) {
        Result.failure(FamilyFailure("Нет связи с сервером. Действия сохранены на телефоне"))
    } catch (error: Exception) {
        Result.failure(FamilyFailure("Не удалось сохранить данные. ${error.javaClass.simpleName}"))
    }

}
