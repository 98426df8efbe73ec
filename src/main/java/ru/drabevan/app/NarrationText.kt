package ru.drabevan.app

/** Adds Russian stress marks to narration text. */
object NarrationText {
    /**
     * U+0301 is in the class so an already-marked word stays one match and bypasses the preferred
     * table.
     */
    private val words = Regex("[А-Яа-яЁё\\u0301]+")

    // Stresses that take priority over the dictionary, keyed by the unstressed word.
    private val preferred = buildList {
        fun word(value: String, stress: Int) {
            add("${value.substring(0, stress)}\u0301${value.substring(stress)}")
        }
        word("шарфы", 2)
        word("щавель", 4)
        word("договор", 6)
        word("начался", 7)
        word("позвонил", 7)
        word("красивее", 5)
    }.associateBy { it.filterNot { letter -> letter == '\u0301' } }

    suspend fun prepare(text: String): String {
        ReadingStressLexicon.warm(words.findAll(text).map { it.value }.toList())
        return mark(text)
    }

    fun mark(text: String): String = words.replace(text) { raw ->
        val value = raw.value
        val stressed = preferred[value.lowercase()]
        if (!value.contains('\u0301') && stressed != null) {
            // Insert the mark at the preferred position while keeping the original letter case.
            val stress = stressed.indexOf('\u0301')
            "${value.substring(0, stress)}\u0301${value.substring(stress)}"
        } else {
            LocalDictionary.stress(value)
        }
    }
}
