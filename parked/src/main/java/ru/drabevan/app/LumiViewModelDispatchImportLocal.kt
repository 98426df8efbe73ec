package ru.drabevan.app

private suspend fun LumiViewModel.dispatchImportLocal() {
    // A failed import is rethrown by getOrThrow, not returned silently.
    family.importLocalFamily().getOrThrow()
}
