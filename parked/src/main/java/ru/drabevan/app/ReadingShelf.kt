package ru.drabevan.app

internal enum class ReadingShelf { BOOKS, STORIES }
