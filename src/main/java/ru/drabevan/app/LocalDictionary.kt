/*
 * Holds a small offline Russian dictionary of child-friendly word definitions and stressed
 * spellings, and marks the stressed vowel in a word. stress and hasVerifiedStress run the same
 * checks in the same order: exactly one Cyrillic run, more than one vowel, not ambiguous in
 * ReadingStressLexicon, then that lexicon's index, then the local accents map. All lookups
 * lowercase the input, so capitalised words match the lowercase keys.
 */
package ru.drabevan.app

object LocalDictionary {
    internal val accentSources = listOf(
        "https://gramota.ru/meta/mama",
        "https://gramota.ru/meta/papa",
        "https://gramota.ru/meta/chashka",
        "https://gramota.ru/meta/chashechka",
        "https://gramota.ru/poisk?mode=slovari&query=книгой",
        "https://gramota.ru/poisk?mode=slovari&query=книгах",
        "https://gramota.ru/poisk?mode=all&query=книгу",
        "https://gramota.ru/meta/mashina",
        "https://gramota.ru/poisk?mode=all&query=шапка",
        "https://gramota.ru/storage/public/normdicts/orfograficheskij_slovar.pdf",
    )
    /**
     * Keys are lowercase, so callers may pass any case.
     */
    private val definitions = mapOf(
        "морковь" to "Овощ со съедобным корнем, обычно оранжевым. Растёт в земле.",
        "шорох" to "Тихий звук, когда что-то шуршит. Например, сухие листья под ногами.",
        "притаилась" to "Спряталась и сидит очень тихо, чтобы её не заметили.",
        "куст" to "Невысокое растение, у которого несколько веток растут от земли.",
        "робот" to "Машина, которая умеет выполнять задания человека.",
        "маяк" to "Высокая башня с ярким светом. Она помогает кораблям найти дорогу у берега.",
        "росток" to "Совсем маленькое растение, которое только появилось из семени.",
        "семечко" to "Маленькое зёрнышко, из которого может вырасти новое растение.",
        "тропа" to "Узкая дорожка, по которой ходят люди или звери.",
        "опушка" to "Край леса, где деревья заканчиваются и начинается открытое место.",
        "ручей" to "Маленький поток воды. Ручей намного уже реки.",
        "планета" to "Очень большой шар в космосе, который движется вокруг звезды. Земля — наша планета.",
        "звезда" to "В космосе это огромный горячий шар, который светится. Солнце — звезда.",
        "космос" to "Огромное пространство, где находятся Земля, Солнце, другие планеты и звёзды.",
        "исследовать" to "Внимательно изучать что-то, чтобы узнать, как оно устроено.",
        "щель" to "Узкая дырочка или промежуток между двумя предметами.",
        "цель" to "То, чего ты хочешь добиться. Например, научиться ездить на велосипеде.",
        "чашка" to "Небольшая посуда, обычно с ручкой, из которой пьют.",
        "шашка" to "Маленькая круглая фигурка для настольной игры в шашки. В других историях у слова бывает другое значение.",
        "бережно" to "Очень аккуратно, стараясь ничего не испортить и никому не навредить.",
        "любопытный" to "Тот, кому интересно узнавать новое и задавать вопросы.",
    )
    // Stressed forms keyed by their unstressed lowercase spelling
    private val accents = "ро́бот лиса́ куста́ кусто́м притаи́лась услы́шала шо́рох ти́хий маши́на раке́та ко́смос плане́та исто́рия дру́жба чита́ть счита́ть зада́ние сло́во мо́ре доро́га де́рево ма́ленький зелёный краси́вый ма́льчик де́вочка со́лнце сего́дня ма́ма ма́мы ма́ме ма́му ма́мой ма́мам ма́мами ма́мах па́па па́пы па́пе па́пу па́пой па́пам па́пами па́пах кни́га кни́гу кни́гой кни́гою кни́гах кро́лик кро́лика маши́ны маши́н маши́не маши́нам маши́ну маши́ной маши́нами маши́нах ча́шка ча́шки ча́шек ча́шке ча́шкам ча́шку ча́шкой ча́шкою ча́шками ча́шках ча́шечка ча́шечки ча́шечек ча́шечке ча́шечкам ча́шечку ча́шечкой ча́шечками ча́шечках ша́пка ша́пки ша́пок ша́пкам".split(' ')
        .associateBy { it.replace("\u0301", "").lowercase() }

    /**
     * Falls back to a fixed Russian message saying no explanation is saved and the internet is
     * needed for a new one.
     */
    fun definition(word: String): String = definitions[word.lowercase()]
        ?: "Пока нет сохранённого объяснения этого слова. Для нового объяснения нужен интернет."

    /**
     * Same lookup as definition, but returns null so callers can tell a missing entry from a real
     * one.
     */
    fun knownDefinition(word: String): String? = definitions[word.lowercase()]

    // Marks the stressed vowel of a single multi-syllable word; returns the input unchanged otherwise
    fun stress(word: String): String {
        // A word that already carries a combining acute is returned untouched, so a second mark is
        // never added.
        if ('\u0301' in word) return word
        // singleOrNull gives null for zero or several Cyrillic runs, so a phrase like "мама папа"
        // comes back unchanged.
        val cyrillic = Regex("[А-Яа-яЁё]+").findAll(word).toList().singleOrNull() ?: return word
        // Words with one vowel or none need no mark.
        if (cyrillic.value.count { it.lowercaseChar() in "аеёиоуыэюя" } <= 1) return word
        val key = cyrillic.value.lowercase()
        if (ReadingStressLexicon.isAmbiguous(key)) return word
        // The index is taken as the stressed letter's position inside the run, and the accent goes
        // right after it.
        ReadingStressLexicon.lookup(key)?.let { index ->
            if (cyrillic.value[index].lowercaseChar() == 'ё') return word
            // The offset adds the run's start, so punctuation before the word is kept: in
            // "«робот»" the run starts at 1, and index 1 puts the mark at 3, after the first о.
            return word.substring(0, cyrillic.range.first + index + 1) + '\u0301' + word.substring(cyrillic.range.first + index + 1)
        }
        val source = accents[key] ?: return word
        val marked = buildString {
            var i = 0
            // Copies letters from the input rather than from source, so case survives: "Мама" with
            // source "ма́ма" becomes "Ма́ма".
            for (c in source) if (c == '\u0301') append(c) else append(cyrillic.value[i++])
        }
        return word.replaceRange(cyrillic.range, marked)
    }

    fun hasVerifiedStress(word: String): Boolean {
        // Existing acutes are stripped first, so an already-marked word is still checked against
        // the lists.
        val cyrillic = Regex("[А-Яа-яЁё]+").findAll(word.replace("\u0301", "")).toList().singleOrNull() ?: return false
        if (cyrillic.value.count { it.lowercaseChar() in "аеёиоуыэюя" } <= 1) return false
        val key = cyrillic.value.lowercase()
        if (ReadingStressLexicon.isAmbiguous(key)) return false
        ReadingStressLexicon.lookup(key)?.let { return true }
        // Counts an entry as verified if it has an acute or ё, since an entry like "зелёный" shows
        // its stress by ё alone.
        return accents[key]?.any { it == '\u0301' || it == 'ё' } == true
    }
}
