/*
 * Screens an account flow can route to, chosen by AccountEntryPolicy.
 */
package ru.drabevan.app

enum class AccountEntry {
    GOOGLE,
    CREATE_PIN,
    IMPORT_PIN,
    IMPORT_FAMILY,
    CREATE_CHILD,
    APP,
}
