package ru.drabevan.app

/**
 * No-op callback that accepts any value, including null, and ignores it.
 */
private val ReportCallback: (Any?) -> Unit = { _: Any? -> }
