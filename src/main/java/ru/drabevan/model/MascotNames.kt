/*
 * Checks a mascot name and returns it with only spaces trimmed from both ends. It requires 1 to 24
 * code points, at least one letter, and nothing but letters, spaces, hyphens or apostrophes,
 * otherwise it throws IllegalArgumentException.
 */
package ru.drabevan.model

object MascotNames {
    const val DEFAULT_NAME = "Луми"
    const val MAX_LENGTH = 24

    fun normalize(value: String): String {
        val name = value.trim(' ')
        require(name.codePointCount(0, name.length) in 1..MAX_LENGTH) {
            "Имя кролика должно содержать от 1 до 24 букв и знаков"
        }
        require(name.codePoints().anyMatch { Character.isLetter(it) } && name.codePoints().allMatch {
            Character.isLetter(it) || it == ' '.code || it == '-'.code || it == '\''.code || it == '’'.code
        }) {
            "Используйте буквы, пробелы, дефис или апостроф"
        }
        return name
    }
}
