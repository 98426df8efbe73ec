// Part of the family cloud server stand-in (see FamilyServer): what the cloud's models and editors
// would supply. Stories and word explanations are plain texts built from the request (no language
// model); the books are three short folk-tale style texts written for Lumi; vocabulary assessment
// and training use the small word list below.
package ru.drabevan.stub

import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import ru.drabevan.data.DefinitionRequest
import ru.drabevan.data.DefinitionResponse
import ru.drabevan.data.RemoteChild
import ru.drabevan.model.BookRights
import ru.drabevan.model.BookSource
import ru.drabevan.model.BookSummary
import ru.drabevan.model.ReadingAligner
import ru.drabevan.model.Story
import ru.drabevan.model.StoryPolicy
import ru.drabevan.model.VocabularyAssessmentResult
import ru.drabevan.model.VocabularyOption
import ru.drabevan.model.VocabularyQuestion
import ru.drabevan.model.VocabularySkillProfile
import ru.drabevan.model.VocabularyTrainingResult

internal object Library {
    private val heroes = listOf("Смелый зайчик", "Маленький ёжик", "Рыжий бельчонок", "Весёлый щенок", "Старый филин", "Добрый медведь", "Серый волчонок", "Юркий мышонок")
    private val deeds = listOf("нашёл блестящий камешек", "построил уютный домик", "увидел яркую радугу", "услышал тихую песню", "собрал спелые ягоды", "помог старому другу", "открыл новую тропинку", "поймал тёплый лучик")
    private val places = listOf("у синей реки", "на зелёной поляне", "в густом лесу", "за высокой горой", "возле старого дуба", "под пушистым облаком")

    /** A story of StoryPolicy's target length: the topic's words, the mascot, then distinct short sentences. */
    fun story(topic: String, level: Int, pages: Int?, mascot: String): String {
        val sentences = mutableListOf("Вот новая история для тебя.", "Рядом всегда был верный друг $mascot.")
        ReadingAligner.words(topic).chunked(6).forEach { sentences += "Эта история про ${it.joinToString(" ")}." }
        var words = sentences.sumOf { ReadingAligner.words(it).size }
        var i = 0
        while (words + 5 < StoryPolicy.targetWords(level, pages)) {
            // i -> (a, b, c) is one-to-one below 384 sentences, so no sentence repeats.
            val (a, b, c) = Triple(i % 8, i / 8 % 8, i / 64 % 6)
            sentences += "${heroes[a]} ${deeds[(a + b) % 8]} ${places[(a + b + c) % 6]}."
            words += 8
            i++
        }
        sentences += "Так закончился этот чудесный день."
        return sentences.chunked(5).joinToString("\n\n") { it.joinToString(" ") }
    }

    fun define(request: DefinitionRequest): DefinitionResponse {
        require(request.word.isNotBlank() && request.word.length <= 80 && request.context.length <= 3000) { "Выделите одно слово" }
        val known = vocabulary.firstOrNull { it.word == request.word.trim().lowercase() }
        return when {
            known != null -> DefinitionResponse("«${known.word}» — ${known.meaning}." + if (request.simpler) "" else " Похожее слово: «${known.synonym}».", "verified_dictionary")
            ReadingAligner.words(request.word).isEmpty() -> DefinitionResponse("Выделите, пожалуйста, русское слово из текста.", "clarification")
            request.simpler -> DefinitionResponse("«${request.word}» — слово из этой фразы. Спроси взрослого, что оно значит.", "haiku")
            else -> DefinitionResponse("«${request.word}» — слово из фразы «${request.context.take(300)}». Прочитай фразу ещё раз и подумай, что оно здесь значит.", "haiku")
        }
    }

    private class Tale(val id: String, val title: String, val level: Int, val text: String)

    private val tales = listOf(
        Tale("ezhik-i-yabloko", "Ёжик и яблоко", 1, "Жил в лесу маленький ёжик. Осенью он искал себе еду на зиму. Под старой яблоней ёжик нашёл красное яблоко.\n\n" +
            "Яблоко было большое и тяжёлое. Ёжик толкал его носом, но яблоко катилось назад. Тогда ёжик позвал на помощь белку и зайца.\n\n" +
            "Втроём они быстро докатили яблоко до норки. Ёжик разрезал его на три части и угостил друзей. С тех пор звери всегда помогают друг другу."),
        Tale("vorobey-i-solnce", "Как воробей солнце будил", 1, "Однажды утром солнце не захотело вставать. В лесу было темно и холодно. Звери сидели в норах и ждали света.\n\n" +
            "Тогда маленький воробей полетел к высокой горе. Он сел на самую вершину и громко зачирикал. Воробей пел весёлую песню о тёплом лете.\n\n" +
            "Солнце услышало песню и улыбнулось. Оно медленно поднялось над горой и осветило лес. Звери вышли из нор и поблагодарили смелого воробья."),
        Tale("lisa-i-sova", "Лиса и мудрая сова", 2, "Хитрая лиса решила обмануть мудрую сову. Она принесла сове пустую корзинку и сказала, что в ней спрятан подарок.\n\n" +
            "Сова заглянула в корзинку и улыбнулась. Внутри ничего не было, кроме старого листа. Но сова не рассердилась, а положила в корзинку горсть орехов.\n\n" +
            "Лиса удивилась и спросила, почему сова так поступила. Сова ответила, что добрым делом можно победить любую хитрость. Лисе стало стыдно, и она больше никого не обманывала."),
    )

    /** Book summaries with the integrity data BookIntegrity checks, computed from the texts. */
    val books: List<Pair<BookSummary, String>> = tales.map { t ->
        val words = ReadingAligner.words(t.text).size
        val sha = MessageDigest.getInstance("SHA-256").digest(t.text.toByteArray()).joinToString("") { "%02x".format(it) }
        val url = "https://lumi.example/books/${t.id}"
        BookSummary(t.id, "1", t.title, "Редакция Lumi", "ru", 4, 8, t.level, listOf("сказка"), listOf("животные"), words, (words + 89) / 90, sha,
            BookSource("Lumi", url, "$url/1", "2025-01-01"),
            BookRights("public_domain", "CC0-1.0", "https://creativecommons.org/publicdomain/zero/1.0/", "Текст написан для Lumi и передан в общественное достояние."),
            "Редакция Lumi", "Короткая сказка для первого чтения.") to t.text
    }

    fun bookStory(book: BookSummary, text: String) =
        Story(book.storyId, book.title, text, book.level, now(), generated = false, requestedPages = book.pageCount, book = book.provenance())

    class Word(val word: String, val meaning: String, val synonym: String, val context: String)

    val vocabulary = """
        храбрый|не боится опасности|смелый|Ёжик был храбрый и первым пошёл в лес.
        угрюмый|мрачный и невесёлый|хмурый|С утра медведь был угрюмый и молчал.
        проворный|быстрый и ловкий|шустрый|Бельчонок был проворный и легко влез на сосну.
        огромный|очень большой|громадный|На поляне рос огромный старый дуб.
        крошечный|очень маленький|малюсенький|В траве сидел крошечный жучок.
        шептать|говорить очень тихо|шушукаться|Мама стала шептать сказку на ночь.
        мчаться|двигаться очень быстро|нестись|Поезд будет мчаться через поле.
        сумрак|слабый свет перед ночью|полутьма|В лесу сгустился сумрак.
        лакомство|что-то очень вкусное|угощение|Мёд для медвежонка любимое лакомство.
        тропинка|узкая дорожка|стёжка|Узкая тропинка вела к реке.
        ветхий|старый и непрочный|дряхлый|У реки стоял ветхий домик.
        радостный|полный радости|весёлый|Щенок прибежал радостный и шумный.
        усердный|старательный в работе|прилежный|Муравей был усердный и трудился весь день.
        изумиться|очень удивиться|поразиться|Увидев радугу, котёнок мог только изумиться.
        пасмурный|покрытый тучами, без солнца|облачный|Выдался пасмурный день.
        ароматный|с приятным запахом|душистый|На столе стоял ароматный пирог.
        бродить|ходить без цели|гулять|Лось любит бродить по лесу.
        звонкий|громкий и чистый по звуку|голосистый|Раздался звонкий смех.
        тихоня|спокойный и молчаливый|скромник|Наш котёнок настоящий тихоня.
        смастерить|сделать своими руками|соорудить|Дедушка решил смастерить скворечник.
        сверкать|ярко блестеть|блистать|На солнце начала сверкать роса.
        ворчать|недовольно бормотать|брюзжать|Старый пёс любит ворчать по утрам.
        щедрый|охотно делится с другими|великодушный|Заяц был щедрый и раздал морковку.
        ликовать|очень радоваться|торжествовать|Весь лес стал ликовать весной.
    """.trimIndent().lines().map { it.split('|').let { (w, m, s, c) -> Word(w, m, s, c) } }

    /** A question about the word and the id of its right option; kind cycles meaning, synonym, context. */
    fun question(id: String, word: Word, kind: String, random: Random): Pair<VocabularyQuestion, String> {
        val choices = ((vocabulary - word).shuffled(random).take(3) + word).shuffled(random)
        val (prompt, text) = when (kind) {
            "meaning" -> "Что значит слово «${word.word}»?" to Word::meaning
            "synonym" -> "Какое слово близко по смыслу к слову «${word.word}»?" to Word::synonym
            else -> "Какое слово пропущено: «${word.context.replace(word.word, "___")}»" to Word::word
        }
        val options = choices.mapIndexed { i, w -> VocabularyOption("o${i + 1}", text(w)) }
        return VocabularyQuestion(id, kind, word.word, prompt, options) to "o${choices.indexOf(word) + 1}"
    }

    val kinds = listOf("meaning", "synonym", "context")

    class Assessment(val id: String, val childId: String, val questions: List<Pair<VocabularyQuestion, String>>, var result: VocabularyAssessmentResult? = null)

    class Training(val id: String, val childId: String, val word: Word, val question: Pair<VocabularyQuestion, String>, var answers: Int = 0)

    fun assessment(childId: String, requestId: String): Assessment {
        val random = Random(requestId.hashCode())
        return Assessment(UUID.randomUUID().toString(), childId,
            vocabulary.shuffled(random).take(20).mapIndexed { i, w -> question("q${i + 1}", w, kinds[i % 3], random) })
    }

    fun complete(a: Assessment, answers: Map<String, String?>): VocabularyAssessmentResult {
        val right = a.questions.filter { (q, answer) -> answers[q.id] == answer }.map { it.first.word }
        val wrong = a.questions.map { it.first.word } - right.toSet()
        val skills = VocabularySkillProfile((1 + right.size / 5).coerceAtMost(5), true, right.size, 20, right.size, now())
        return VocabularyAssessmentResult(a.id, right.size, 20, skills.level, right.size, "tested_words_only",
            a.questions.map { it.first.word }, right, right, wrong, skills)
    }

    fun training(childId: String, child: RemoteChild, count: Int): Training {
        val word = vocabulary.firstOrNull { it.word in child.profile.skills.practiceWords } ?: vocabulary[count % vocabulary.size]
        val id = UUID.randomUUID().toString()
        return Training(id, childId, word, question("t${count + 1}", word, kinds[count % 3], Random(id.hashCode())))
    }

    fun answer(t: Training, optionId: String?, reward: Long, skills: VocabularySkillProfile): VocabularyTrainingResult {
        t.answers++
        val correct = optionId == t.question.second
        val mastered = correct && t.answers == 1
        return VocabularyTrainingResult(correct, t.question.second, "«${t.word.word}» — ${t.word.meaning}.", t.answers == 1, mastered,
            now() + if (mastered) 3 * 86_400_000L else 600_000L, if (mastered) reward else 0L,
            skills.copy(correct = skills.correct + if (correct) 1 else 0, total = skills.total + 1))
    }
}
