/*
 * Exception carrying a message plus an optional code that is blank by default.
 */
package ru.drabevan.data

class FamilyFailure(message: String, val code: String = "") : Exception(message)
