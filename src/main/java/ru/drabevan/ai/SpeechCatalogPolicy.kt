/*
 * Checks a speech model catalog and throws on the first rule it breaks. It needs schema version 1
 * and one to six models with unique ids, exactly one of them bundled and named BASIC. Every
 * downloadable model lists one to twelve uniquely named .onnx or tokens.txt files. Each file has a
 * lowercase hex SHA-256 and an https URL whose path depends on the model id and file name.
 */
package ru.drabevan.ai

import java.net.URI

object SpeechCatalogPolicy {
    const val BASIC = "vosk-small-ru-0.22"

    fun validate(catalog: SpeechModelCatalog) {
        require(catalog.schemaVersion == 1)
        require(Regex("[a-zA-Z0-9._-]{1,80}").matches(catalog.catalogVersion))
        require(catalog.models.size in 1..6)
        require(catalog.models.map { it.id }.distinct().size == catalog.models.size)
        require(catalog.models.count { it.bundled } == 1)
        require(catalog.models.single { it.bundled }.id == BASIC)
        catalog.models.forEach { model ->
            require(isSafeTextModelId(model.id))
            require(model.title.length in 1..120)
            require(model.summary.length <= 1000)
            require(model.limitations.size <= 12)
            require(model.limitations.all { it.length <= 400 })
            if (model.bundled) {
                require(model.files.isEmpty())
                // Bundled models ship with the app, so they may list no files and skip the
                // download checks.
                return@forEach
            }
            require(model.files.size in 1..12)
            require(model.files.map { it.fileName }.distinct().size == model.files.size)
            require(model.bytes in 8..2_000_000_000)
            model.files.forEach { file ->
                require(Regex("[a-zA-Z0-9]+(?:[._-][a-zA-Z0-9]+)*").matches(file.fileName))
                require(file.fileName.endsWith(".onnx") || file.fileName == "tokens.txt")
                require(file.bytes in 1..2_000_000_000)
                require(Regex("[0-9a-f]{64}").matches(file.sha256))
                val uri = URI(file.url)
                // Port -1 means the URL names no explicit port, and there must be no credentials,
                // query or fragment.
                require(uri.scheme == "https" && uri.host == "speech-models.example" && uri.port == -1 &&
                    uri.userInfo == null && uri.query == null && uri.fragment == null)
                require(uri.rawPath == "/models/asr/${model.id}/${file.fileName}")
            }
        }
    }
}
