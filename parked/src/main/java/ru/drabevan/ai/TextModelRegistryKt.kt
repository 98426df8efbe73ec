@file:JvmName("TextModelRegistryKt")

package ru.drabevan.ai

internal fun newerCompatibleBundledMetadata(
    saved: TextModelCatalog,
    bundled: TextModelCatalog,
): Boolean {
    // An unparsable version on either side means no replacement.
    val savedVersion = saved.catalogVersion.parseCatalogVersion() ?: return false
    val bundledVersion = bundled.catalogVersion.parseCatalogVersion() ?: return false
    return bundledVersion > savedVersion && saved.modelIdentities() == bundled.modelIdentities()
}

private fun String.parseCatalogVersion(): Long? {
    // Accepts only e.g. "lumi-local-models-12" (12); leading zeros and values beyond Long give
    // null.
    val match = Regex("lumi-local-models-([1-9][0-9]*)").matchEntire(this) ?: return null
    return match.groupValues[1].toLongOrNull()
}

private fun TextModelCatalog.modelIdentities(): Set<ModelContentIdentity> = models.map {
    ModelContentIdentity(it.id, it.fileName, it.url, it.bytes, it.sha256, it.quantization)
}.toSet()

fun isSafeTextModelId(value: String): Boolean {
    return value.length in 1..80 && Regex("[a-z0-9]+(?:[.-][a-z0-9]+)*").matches(value)
}
