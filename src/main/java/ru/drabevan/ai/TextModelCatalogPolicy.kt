/*
 * Checks a decoded catalog against fixed limits, throwing IllegalArgumentException from the first
 * failing require and returning nothing when all pass.
 */
package ru.drabevan.ai

import java.net.URI

object TextModelCatalogPolicy {
    fun validate(catalog: TextModelCatalog) {
        require(catalog.schemaVersion == 1)
        require(catalog.catalogVersion.matches(Regex("[a-zA-Z0-9._-]{1,80}")))
        require(catalog.models.size in 1..12)
        // Equal distinct and total counts mean no repeated id; two models sharing one id give 1
        // against 2 and fail.
        require(catalog.models.map { it.id }.distinct().size == catalog.models.size)
        require(catalog.models.map { it.fileName }.distinct().size == catalog.models.size)
        catalog.models.forEach { model ->
            require(isSafeTextModelId(model.id))
            require(model.fileName.matches(Regex("[a-zA-Z0-9_.-]{1,120}\\.gguf")))
            require(model.sha256.matches(Regex("[0-9a-f]{64}")))
            require(model.bytes in 8L..8_000_000_000L)
            // Recommended RAM may not be below the file size, and stays under a fixed ceiling.
            require(model.bytes <= model.ramRecommendedBytes && model.ramRecommendedBytes <= 64_000_000_000L)
            val uri = URI(model.url)
            require(uri.scheme == "https" && uri.host == "downloads.example")
            require(uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null)
            // The raw path must be exactly the models directory plus this file name, tying the URL
            // to the checked file name.
            require(uri.rawPath == "/models/${model.fileName}")
            require(model.title.length in 1..120)
            require(model.summary.length <= 1_000 && model.parameterLabel.length <= 120)
            require(model.strengths.size <= 12 && model.limitations.size <= 12)
            require((model.strengths + model.limitations).all { it.length <= 400 })
        }
    }
}
