/*
 * Defines the parent PIN rule, 4 to 12 ASCII digits only, which the vault also reapplies to
 * decrypted bytes.
 */
package ru.drabevan.data

internal object ParentPinPolicy {

    const val MIN_LENGTH = 4
    const val MAX_LENGTH = 12

    fun isValid(pin: String): Boolean =
        pin.length in MIN_LENGTH..MAX_LENGTH && pin.all { it in '0'..'9' }

    fun requireValid(pin: String) {
        require(isValid(pin)) { "PIN должен содержать от $MIN_LENGTH до $MAX_LENGTH цифр" }
    }
}
