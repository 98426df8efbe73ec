// Stand-in for the Lumi family cloud server: every endpoint of data/CloudApi, LearningCloudApi,
// BookCloudApi, DefinitionCloudApi and VocabularyCloudApi, served on 127.0.0.1 by the JDK's
// HttpServer with the app's own DTOs. It keeps its state in memory and does the work: Google login
// with tokens from googleIdToken, sessions, pairing and invitation codes, devices, families built
// from the synced events (Family), stories, words, books and vocabulary (Library). The app finds it
// through the system property lumi.cloud.url = url.
package ru.drabevan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.drabevan.data.BookSaveRequest
import ru.drabevan.data.BookSaveResponse
import ru.drabevan.data.CloudLogin
import ru.drabevan.data.CloudSession
import ru.drabevan.data.CodeRequest
import ru.drabevan.data.DefinitionRequest
import ru.drabevan.data.DeviceList
import ru.drabevan.data.GenerationJob
import ru.drabevan.data.GenerationRequest
import ru.drabevan.data.LearningGenerationJob
import ru.drabevan.data.LearningSyncRequest
import ru.drabevan.data.LearningSyncResponse
import ru.drabevan.data.LoginRequest
import ru.drabevan.data.PairingClaim
import ru.drabevan.data.PairingRequest
import ru.drabevan.data.RefreshRequest
import ru.drabevan.data.RemoteChild
import ru.drabevan.data.SyncRequest
import ru.drabevan.data.SyncResponse
import ru.drabevan.data.VocabularyCompleteRequest
import ru.drabevan.data.VocabularyPracticeAnswer
import ru.drabevan.data.VocabularyStartRequest
import ru.drabevan.model.BookCatalog
import ru.drabevan.model.BookIntegrity
import ru.drabevan.model.CloudConfiguration
import ru.drabevan.model.CloudDevice
import ru.drabevan.model.FamilyLink
import ru.drabevan.model.GoogleLoginChallenge
import ru.drabevan.model.GameTaskRequest
import ru.drabevan.model.LearningCapabilities
import ru.drabevan.model.LearningCatalog
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningTaskFactory
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MascotNames
import ru.drabevan.model.MathMode
import ru.drabevan.model.MathTaskEligibility
import ru.drabevan.model.MathTaskRequest
import ru.drabevan.model.StoryGenerationPhase
import ru.drabevan.model.StoryGenerationProgress
import ru.drabevan.model.StoryPolicy
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TextRules
import ru.drabevan.model.VocabularyAssessment
import ru.drabevan.model.VocabularySkillProfile

/**
 * Answers each HTTP request by reading its body and splitting the path, query and bearer token
 * into a Call, then matching it in route by method and path segments, where "*" matches any one
 * segment. A Refusal becomes its own status with a code and message, an IllegalArgumentException
 * becomes a 400 and any other exception a 500, all as JSON. Most endpoints first pass auth, which
 * checks the access token, revocation, expiry and, where given, the role, and then reach the
 * in-memory family. Generation jobs run only at their first poll, and start must be called before
 * url answers requests.
 */
class FamilyServer(port: Int = 0, val googleClientId: String = "lumi-stub.apps.googleusercontent.com") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() {
        server.createContext("/", ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private class Session(val id: String, val familyId: String, val role: String, val device: String, val name: String, val childIds: List<String>?, val sub: String) {
        var access = token()
        var refresh = token()
        var expiresAt = now() + 3_600_000L
        var revoked = false
        fun cloud() = CloudSession(id, access, refresh, expiresAt, role)
    }

    private class Link(val kind: String, val familyId: String, val childIds: List<String>?, val expiresAt: Long)

    /** A generation: the work runs at the first poll after the request; a failure's message is shown to the child. */
    private class Job<T>(val familyId: String, val make: () -> T) {
        var state = "queued"
        var result: T? = null
        var error: String? = null
        fun poll() = apply {
            if (state == "queued") try { result = make(); state = "done" } catch (e: IllegalArgumentException) { state = "failed"; error = e.message }
        }
    }

    private class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonElement, val token: String?) {
        fun at(method: String, vararg parts: String) = this.method == method && path.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        inline fun <reified T> body(): T = stubJson.decodeFromJsonElement(body)
    }

    private val families = HashMap<String, Family>()
    private val sessions = mutableListOf<Session>()
    private val challenges = HashMap<String, String>()
    private val accounts = HashMap<String, String>()
    private val links = HashMap<String, Link>()
    private val stories = HashMap<String, Job<String>>()
    private val tasks = HashMap<String, Job<TaskDefinition>>()
    private val assessments = HashMap<String, Library.Assessment>()
    private val trainings = HashMap<String, Library.Training>()
    private val empty = JsonObject(emptyMap())

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val uri = exchange.requestURI
            val text = exchange.requestBody.readBytes().decodeToString()
            200 to route(Call(
                exchange.requestMethod,
                uri.path.trim('/').split('/'),
                uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) },
                if (text.isBlank()) empty else stubJson.parseToJsonElement(text),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
            ))
        } catch (e: Refusal) {
            e.status to message(e.code, e.message.orEmpty())
        } catch (e: IllegalArgumentException) {
            400 to message("bad_request", e.message ?: "Неверный запрос")
        } catch (e: Exception) {
            500 to message("server_error", "Сервер временно недоступен")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun message(code: String, text: String): JsonElement = enc(mapOf("code" to code, "message" to text))

    private inline fun <reified T> enc(value: T): JsonElement = stubJson.encodeToJsonElement(value)

    private fun route(c: Call): JsonElement = when {
        c.at("GET", "v1", "config") -> enc(CloudConfiguration(googleClientId, googleEnabled = true, modelEnabled = true))
        c.at("POST", "v1", "auth", "challenge") -> enc(GoogleLoginChallenge(token(), token()).also { challenges[it.id] = it.nonce })
        c.at("POST", "v1", "auth", "google") -> googleLogin(c.body())
        c.at("POST", "v1", "auth", "refresh") -> refresh(c.body<RefreshRequest>().refreshToken)
        c.at("POST", "v1", "auth", "logout") -> empty.also { auth(c).revoked = true }
        c.at("POST", "v1", "pairings") -> link(auth(c, "parent"), "pairing", c.body<PairingRequest>().childIds)
        c.at("POST", "v1", "pairings", "claim") -> c.body<PairingClaim>().let { claim ->
            claim(claim.code, "pairing").let { login(it.familyId, "child", claim.deviceName, it.childIds, "", device = false) }
        }
        c.at("POST", "v1", "invitations") -> link(auth(c, "parent"), "invitation", emptyList())
        c.at("POST", "v1", "invitations", "accept") -> auth(c, "parent").let { s ->
            val invitation = claim(c.body<CodeRequest>().code, "invitation")
            if (s.sub.isNotEmpty()) accounts[s.sub] = invitation.familyId
            login(invitation.familyId, "parent", s.name, null, s.sub, device = true)
        }
        c.at("GET", "v1", "devices") -> auth(c, "parent").let { s ->
            enc(DeviceList(sessions.filter { it.familyId == s.familyId && !it.revoked && it.id == it.device }.map { CloudDevice(it.id, it.name, it.role, it.childIds) }))
        }
        c.at("DELETE", "v1", "devices", "*") -> empty.also {
            val s = auth(c, "parent")
            val device = sessions.filter { it.familyId == s.familyId && it.device == c.path[2] && !it.revoked }
            if (device.isEmpty()) throw Refusal(404, "device_not_found", "Устройство не найдено")
            device.forEach { it.revoked = true }
        }
        c.at("GET", "v1", "family") -> auth(c).let { s -> enc(family(s).snapshot(s.childIds)) }
        c.at("GET", "v1", "family", "export") -> enc(family(auth(c, "parent")).snapshot())
        c.at("POST", "v1", "family", "import") -> family(auth(c, "parent")).let { f -> f.import(c.body()); enc(f.snapshot()) }
        c.at("POST", "v1", "sync") -> sync(auth(c), c.body<SyncRequest>().events)
        c.at("DELETE", "v1", "children", "*") -> empty.also { family(auth(c, "parent")).children.remove(c.path[2]) ?: throw Refusal(404, "child_not_found", "Профиль не найден") }
        c.at("POST", "v1", "generations") -> auth(c).let { s ->
            val f = family(s)
            val request = c.body<GenerationRequest>()
            require(request.kind == "story" && request.topic.length <= 200) { "Неверный запрос истории" }
            child(s, f, request.childId)
            val id = token()
            stories[id] = Job(f.id) { writeStory(f, request) }
            storyJob(id, stories.getValue(id))
        }
        c.at("GET", "v1", "generations", "*") -> storyJob(c.path[2], job(stories, auth(c), c.path[2]).poll())
        c.at("DELETE", "v1", "generations", "*") -> empty.also { job(stories, auth(c), c.path[2]).cancel() }
        c.at("POST", "v2", "learning", "activate") -> family(auth(c, "parent")).let { f ->
            f.settings = JsonObject(f.settings + ("learningV2" to enc(f.learningSettings().copy(learningV2Required = true))))
            f.version++
            capabilities(f)
        }
        c.at("GET", "v2", "learning", "capabilities") -> capabilities(family(auth(c)))
        c.at("POST", "v2", "learning", "sync") -> auth(c).let { s -> val f = family(s)
            val events = c.body<LearningSyncRequest>().events
            require(events.size <= 25) { "Слишком много действий" }
            enc(LearningSyncResponse(events.map(f::applyLearning), f.snapshot(s.childIds), now()))
        }
        c.at("GET", "v2", "learning", "periods") -> auth(c).let { s -> family(s).let { f -> enc(f.periods(child(s, f, c.query["childId"].orEmpty()))) } }
        c.at("POST", "v2", "learning", "generations") -> auth(c).let { s ->
            val f = family(s)
            val request = c.body<LearningGenerationRequest>()
            require(request.level in 1..5 && request.topic.length <= 200) { "Неверный запрос задания" }
            child(s, f, request.childId)
            val id = token()
            tasks[id] = Job(f.id) { makeTask(f, request, id) }
            enc(LearningGenerationJob(id, "queued"))
        }
        c.at("GET", "v2", "learning", "generations", "*") -> job(tasks, auth(c), c.path[3]).poll().let { enc(LearningGenerationJob(c.path[3], it.state, it.result, it.error)) }
        c.at("DELETE", "v2", "learning", "generations", "*") -> empty.also { job(tasks, auth(c), c.path[3]).cancel() }
        c.at("GET", "v2", "learning", "tasks", "*") -> auth(c).let { s ->
            val record = child(s, family(s), c.query["childId"].orEmpty()).learningTasks.firstOrNull { it.definition.id == c.path[3] }
            enc(record ?: throw Refusal(404, "task_not_found", "Задание не найдено"))
        }
        c.at("GET", "v1", "books") -> enc(BookCatalog("stub-1", "lumi_editorial",
            Library.books.map { it.first }.filter { it.pageCount <= (c.query["maxPages"]?.toIntOrNull() ?: 40) }).also { auth(c) })
        c.at("POST", "v1", "books", "*", "save") -> auth(c).let { s ->
            val f = family(s)
            val (book, text) = Library.books.firstOrNull { it.first.id == c.path[2] } ?: throw Refusal(404, "book_not_found", "Книга не найдена")
            val child = child(s, f, c.body<BookSaveRequest>().childId)
            val story = BookIntegrity.preserveReading(child.stories.firstOrNull { it.id == book.storyId }, Library.bookStory(book, text))
            f.children[child.profile.id] = child.copy(stories = child.stories.filter { it.id != story.id } + story, deletedStoryIds = child.deletedStoryIds - story.id)
            enc(BookSaveResponse(story, book))
        }
        c.at("POST", "v1", "definitions") -> auth(c).let { s -> c.body<DefinitionRequest>().let { child(s, family(s), it.childId); enc(Library.define(it)) } }
        c.at("POST", "v1", "vocabulary", "assessments") -> auth(c).let { s ->
            val request = start(s, c)
            val a = assessments.getOrPut("${request.childId}:${request.requestId}") { Library.assessment(request.childId, request.requestId).also { assessments[it.id] = it } }
            enc(VocabularyAssessment(a.id, a.questions.size, a.questions.map { it.first }))
        }
        c.at("POST", "v1", "vocabulary", "assessments", "*", "complete") -> auth(c).let { s ->
            val request = c.body<VocabularyCompleteRequest>()
            val a = assessments[c.path[3]]?.takeIf { it.id == c.path[3] && it.childId == request.childId } ?: throw Refusal(404, "assessment_not_found", "Проверка не найдена")
            val f = family(s)
            val child = child(s, f, request.childId)
            enc(a.result ?: Library.complete(a, request.answers.associate { it.questionId to it.optionId }).also { result ->
                a.result = result
                f.children[child.profile.id] = child.withSkills(child.profile.skills.copy(vocabulary = result.skills))
            })
        }
        c.at("POST", "v1", "vocabulary", "training") -> auth(c).let { s ->
            val request = start(s, c)
            val child = child(s, family(s), request.childId)
            val t = trainings.getOrPut("${request.childId}:${request.requestId}") { Library.training(request.childId, child, trainings.size).also { trainings[it.id] = it } }
            enc(ru.drabevan.model.VocabularyTraining(t.id, t.question.first))
        }
        c.at("POST", "v1", "vocabulary", "training", "*", "answer") -> auth(c).let { s ->
            val request = c.body<VocabularyPracticeAnswer>()
            val t = trainings[c.path[3]]?.takeIf { it.id == c.path[3] && it.childId == request.childId } ?: throw Refusal(404, "training_not_found", "Упражнение не найдено")
            val f = family(s)
            val child = child(s, f, request.childId)
            val result = Library.answer(t, request.optionId, f.app.mathReward, child.profile.skills.vocabulary ?: VocabularySkillProfile())
            f.children[child.profile.id] = (if (result.rewardCents > 0) child.pay("vocabulary:${t.id}", result.rewardCents, "Тренировка слов") else child)
                .withSkills(child.profile.skills.copy(vocabulary = result.skills))
            enc(result)
        }
        else -> throw Refusal(404, "not_found", "Нет такого адреса")
    }

    private fun auth(c: Call, role: String? = null): Session {
        val s = sessions.firstOrNull { c.token != null && it.access == c.token } ?: throw Refusal(401, "unauthorized", "Повторите вход в аккаунт")
        if (s.revoked) throw Refusal(401, "session_revoked", "Доступ этого устройства отозван")
        if (s.expiresAt <= now()) throw Refusal(401, "token_expired", "Повторите вход в аккаунт")
        if (role != null && s.role != role) throw Refusal(403, "forbidden", "Это действие доступно родителю")
        return s
    }

    private fun family(s: Session) = families.getValue(s.familyId)

    /** A child of the session's family that the session may reach (a paired device only its own children). */
    private fun child(s: Session, f: Family, id: String): RemoteChild =
        f.children[id]?.takeIf { s.childIds == null || id in s.childIds } ?: throw Refusal(404, "child_not_found", "Профиль не найден")

    private fun googleLogin(request: LoginRequest): JsonElement {
        val nonce = challenges.remove(request.challengeId) ?: throw Refusal(401, "challenge_expired", "Вход устарел, попробуйте ещё раз")
        val claims = googleIdClaims(request.idToken) ?: empty
        val sub = claims["sub"]?.jsonPrimitive?.content.orEmpty()
        if (sub.isBlank() || claims["nonce"]?.jsonPrimitive?.content != nonce || claims["aud"]?.jsonPrimitive?.content != googleClientId) {
            throw Refusal(401, "invalid_token", "Google не подтвердил вход")
        }
        val familyId = accounts.getOrPut(sub) { token().also { families[it] = Family(it) } }
        return login(familyId, "parent", request.deviceName, null, sub, device = true)
    }

    /** A new device: its main session and, for a parent, the device (child) session on the same phone. */
    private fun login(familyId: String, role: String, name: String, childIds: List<String>?, sub: String, device: Boolean): JsonElement {
        val id = token()
        val main = Session(id, familyId, role, id, name.take(80), childIds, sub)
        val second = if (device) Session(token(), familyId, "child", id, name.take(80), childIds, sub) else null
        sessions += listOfNotNull(main, second)
        return enc(CloudLogin(familyId, main.cloud(), second?.cloud()))
    }

    private fun refresh(refreshToken: String): JsonElement {
        val s = sessions.firstOrNull { it.refresh == refreshToken } ?: throw Refusal(401, "unauthorized", "Повторите вход в аккаунт")
        if (s.revoked) throw Refusal(401, "session_revoked", "Доступ этого устройства отозван")
        s.access = token()
        s.refresh = token()
        s.expiresAt = now() + 3_600_000L
        return enc(s.cloud())
    }

    private fun link(s: Session, kind: String, childIds: List<String>): JsonElement {
        require(childIds.all { it in family(s).children }) { "Профиль не найден" }
        val code = generateSequence { (1..8).joinToString("") { Random.nextInt(10).toString() } }.first { it !in links }
        links[code] = Link(kind, s.familyId, childIds.ifEmpty { null }, now() + 600_000L)
        return enc(FamilyLink(code, links.getValue(code).expiresAt))
    }

    private fun claim(code: String, kind: String): Link =
        links[code]?.takeIf { it.kind == kind && it.expiresAt > now() }?.also { links.remove(code) } ?: throw Refusal(404, "code_invalid", "Код не найден или устарел")

    /** Applies a v1 batch at once: a settings.update must expect the version it changes, or nothing is applied. */
    private fun sync(s: Session, events: List<JsonObject>): JsonElement {
        require(events.size <= 100) { "Слишком много действий" }
        val f = family(s)
        var version = f.version
        events.forEach { event ->
            val type = event.str("type")
            if (type !in PARENT_EVENTS && type !in CHILD_EVENTS) throw Refusal(400, "unknown_event", "Неизвестное действие")
            if (type in PARENT_EVENTS && s.role != "parent") throw Refusal(403, "forbidden", "Это действие доступно родителю")
            if (type == "settings.update" && event.str("id") !in f.applied) {
                if (event["expectedVersion"]?.jsonPrimitive?.intOrNull != version) throw Refusal(409, "settings_conflict", "Настройки уже изменили на другом устройстве")
                version++
            }
        }
        events.forEach { if (f.applied.add(it.str("id"))) f.apply(it) }
        return enc(SyncResponse(events.map { it.str("id") }, f.snapshot(s.childIds)))
    }

    private fun <T> job(jobs: Map<String, Job<T>>, s: Session, id: String) =
        jobs[id]?.takeIf { it.familyId == s.familyId } ?: throw Refusal(404, "job_not_found", "Запрос не найден")

    private fun Job<*>.cancel() { if (state == "queued") state = "cancelled" }

    private fun storyJob(id: String, job: Job<String>) = enc(GenerationJob(id, job.state, job.result, job.error,
        StoryGenerationProgress(if (job.state == "done") StoryGenerationPhase.DONE else StoryGenerationPhase.QUEUED).takeIf { job.state in setOf("queued", "done") }))

    private fun capabilities(f: Family) = enc(LearningCapabilities(learningV2Required = f.learningSettings().learningV2Required, settings = f.learningSettings()))

    private fun start(s: Session, c: Call) = c.body<VocabularyStartRequest>().also {
        require(it.requestId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "Неверный запрос" }
        child(s, family(s), it.childId)
    }

    /** The story at the child's reading level (one lower when simpler), checked by the app's own rules. */
    private fun writeStory(f: Family, request: GenerationRequest): String {
        val child = f.children[request.childId]?.profile ?: throw IllegalArgumentException("Профиль не найден")
        request.expectedMascotName?.let { require(MascotNames.normalize(it) == MascotNames.normalize(child.mascotName)) { "Имя друга изменилось, попробуйте ещё раз" } }
        val settings = f.app
        val level = ((if (settings.autoLevel) child.skills.readingLevel else settings.readingLevel) - if (request.simpler) 1 else 0).coerceAtLeast(1)
        val text = Library.story(request.topic, level, request.requestedPages, child.mascotName)
        require(StoryPolicy.validGeneratedStory(text, level, request.requestedPages) && TextRules.fitsTopic(text, request.topic)) { "Эта тема не подходит для истории, выберите другую" }
        return text
    }

    /** The learning catalog the server shares with the app: the project's own assets/catalog.json. */
    private val catalog by lazy { LearningCatalog.fromJson(File("src/main/assets/catalog.json").readText()) }

    /** A column-math task or a game from the catalog by the app's LearningTaskFactory, registered with its authority. */
    private fun makeTask(f: Family, request: LearningGenerationRequest, id: String): TaskDefinition {
        val child = f.children[request.childId] ?: throw IllegalArgumentException("Профиль не найден")
        request.expectedMascotName?.let { require(MascotNames.normalize(it) == MascotNames.normalize(child.profile.mascotName)) { "Имя друга изменилось, попробуйте ещё раз" } }
        if (request.kind != "math") return LearningTaskFactory.game(catalog, request.childId, GameTaskRequest(request.kind, request.level, request.themeId, shopId = request.shopId),
            child.learningTasks.mapNotNull { it.definition.templateId }, id, mascotName = child.profile.mascotName).also { definition ->
            f.children[request.childId] = child.copy(learningTasks = child.learningTasks + LearningTaskRecord(definition, authority = f.authorityFor(definition), createdAtMs = now()))
        }
        val settings = f.learningSettings()
        val math = MathTaskRequest(request.operation ?: settings.allowedOperations.first(), request.mode ?: MathMode.NOTEBOOK, request.level)
        val definition = generateSequence { LearningTaskFactory.math(request.childId, math, settings, id) }.take(50)
            .firstOrNull { runCatching { MathTaskEligibility.requireNewDefinition(it) }.isSuccess } ?: throw IllegalArgumentException("Не удалось подобрать пример")
        f.children[request.childId] = child.copy(learningTasks = child.learningTasks + LearningTaskRecord(definition, authority = f.authorityFor(definition), createdAtMs = now()))
        return definition
    }
}

private fun token() = UUID.randomUUID().toString()
