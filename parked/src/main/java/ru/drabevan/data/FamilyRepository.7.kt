package ru.drabevan.data

import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MathProof
import ru.drabevan.model.Operation

class FamilyRepository(
    private val dao: LumiDao,
    private val json: Json,
) : AutoCloseable {
    /**
     * Проверяет выполненное задание (математика, чтение или игра), собирает его JSON-запись
     * и сохраняет её как событие `lesson.completed`.
     */
    suspend fun award(
        childId: String,
        event: String,
        amount: Long,
        kind: String,
        hints: Int,
        errors: Int,
        words: Int,
        confidence: Float,
        proof: MathProof?,
        confidenceAvailable: Boolean,
        readingPages: Int?,
    ): Result<Boolean> = guarded {
        val currentSettings = settings.first()
        // This settings check runs before argument validation, so a math or game call fails with
        // v2_required even when its other arguments are invalid.
        if (kind in setOf("math", "game")) {
            if (currentSettings.learningV2?.learningV2Required == true) {
                throw FamilyFailure(
                    "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u0432 \u043d\u043e\u0432\u043e\u043c \u0443\u0447\u0435\u0431\u043d\u043e\u043c \u0437\u0430\u0434\u0430\u043d\u0438\u0438",
                    "v2_required",
                )
            }
        }
        require(kind in setOf("math", "reading", "game"))
        require(hints in 0..100)
        require(errors in 0..10_000)
        require(words in 0..10_000)
        require(confidence in 0.0f..1.0f)
        // Количество страниц допускается только для чтения.
        require(readingPages == null || (kind == "reading" && readingPages in 1..40))
        val pages = readingPages ?: 1
        // For example, the event "reading:abc" becomes the taskId "abc".
        val taskId = if (kind == "reading") event.removePrefix("reading:") else event
        if (kind in setOf("math", "game")) {
            // Задания, уже заведённые в новом формате, нельзя засчитать по старому пути.
            val record = dao.document(learningKey(childId, taskId), familyScope)?.let { entity ->
                json.decodeFromString(LearningTaskRecord.serializer(), entity.payload)
            }
            if (record != null) {
                throw FamilyFailure(
                    "\u042d\u0442\u043e \u0437\u0430\u0434\u0430\u043d\u0438\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0432\u0441\u0435\u0445 \u0448\u0430\u0433\u043e\u0432",
                    "v2_required",
                )
            }
        }
        require(taskId.isNotBlank() && taskId.length <= 160)
        // Outside the local scope the key is rebuilt, as in "read:abc" or "math:abc"; local scope
        // keeps the raw event.
        val eventKey = if (familyScope != "local") {
            if (kind == "reading") "read:$taskId" else "$kind:$taskId"
        } else {
            event
        }
        // A proof is checked only for math outside the local scope; game tasks and local math skip
        // it.
        if (familyScope != "local" && kind == "math") {
            val mathProof = proof
                ?: throw FamilyFailure(
                    "\u041d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u043f\u0440\u0438\u043c\u0435\u0440 \u0434\u043b\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438",
                )
            // A right operand of at least 1 keeps DIVIDE from dividing by zero; a left operand of
            // at least 0 keeps results non-negative except for SUBTRACT.
            require(mathProof.left in 0..999_999 && mathProof.right in 1..999_999)
            val expected: Number = when (mathProof.operation) {
                Operation.ADD -> mathProof.left + mathProof.right
                Operation.SUBTRACT -> mathProof.left - mathProof.right
                // Widened to Long because 999_999 * 999_999 is about 10^12, which overflows Int.
                Operation.MULTIPLY -> mathProof.left.toLong() * mathProof.right
                Operation.DIVIDE -> mathProof.left / mathProof.right
            }
            // The answer is compared as text, so 3 SUBTRACT 5 must send "-2", and 7 DIVIDE 2 must
            // send "3" with remainder 1.
            require(
                expected.toString() == mathProof.answer &&
                    (mathProof.operation != Operation.DIVIDE ||
                        mathProof.remainder == mathProof.left % mathProof.right),
            ) {
                "\u041e\u0442\u0432\u0435\u0442 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442 \u0441 \u043f\u0440\u0438\u043c\u0435\u0440\u043e\u043c"
            }
        }
        val payload = buildJsonObject {
            put("kind", kind)
            put("taskId", taskId)
            put("hints", hints)
            put("errors", errors)
            put("words", words)
            put("confidence", confidence)
            put("date", LocalDate.now().toString())
            // This flag is written only when it is false.
            if (kind == "reading" && !confidenceAvailable) {
                put("confidenceAvailable", false)
            }
            if (readingPages != null) {
                put("readingPages", readingPages)
            }
            if (proof != null) {
                put("operation", proof.operation.name)
                put("left", proof.left)
                put("right", proof.right)
                put("answer", proof.answer)
                put("remainder", proof.remainder)
            }
        }
        // The change key uses "reading:" for reading, while eventKey uses "read:".
        change("lesson.completed", childId, payload, "$kind:$taskId") {
            awardLocally(
                readingPages,
                taskId,
                childId,
                eventKey,
                currentSettings,
                pages,
                amount,
                kind,
                hints,
                errors,
                words,
                confidence,
                confidenceAvailable,
            )
        }
    }

}
