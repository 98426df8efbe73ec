/*
 * Turns catalog JSON into a checked model. fromJson first requires exact schema and tool version
 * numbers, then the constructor indexes assets by id and builds art records for approved items. It
 * checks each atlas cell against its sheet, rejects shared or overlapping cells, and then derives
 * themes, reading briefs and templates. Templates read the art map filled by init, so init must
 * run before them. Extension helpers read required and optional values from JsonObject.
 */
package ru.drabevan.model

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LearningCatalog private constructor(internal val root: JsonObject) {
    private val assets = root.objects("assets").associateBy { it.string("id") }
    private val itemArtRecipes: Map<String, CatalogItemArt>

    init {
        // associateBy above keeps only the last asset for a repeated id, so ids are read again as
        // a list: ids [a, a] give size 2 against 1 distinct and fail.
        val assetKeys = root.objects("assets").map { it.string("id") }
        require(assetKeys.size == assetKeys.distinct().size) { "Duplicate asset key" }
        val itemArt = buildMap {
            val occupiedAtlasCells = mutableSetOf<Triple<String, Int, Int>>()
            for ((key, asset) in assets) {
                // The atlas object is parsed for every asset before the kind filter, so a
                // malformed atlas fails even on a skipped asset.
                val atlasRecipe = asset["atlas"].takeUnless { it == null || it is JsonNull }?.let { atlasElement ->
                    val atlas = atlasElement.jsonObject
                    CatalogAtlasCell(
                        sheetAssetKey = atlas.string("sheetAssetKey"),
                        columns = atlas.int("columns"), rows = atlas.int("rows"),
                        column = atlas.int("column"), row = atlas.int("row"),
                        sourceBounds = atlas["sourceBounds"]?.jsonObject?.let { bounds ->
                            CatalogSourceBounds(
                                bounds.int("x"), bounds.int("y"), bounds.int("width"), bounds.int("height"),
                                bounds.int("imageWidth"), bounds.int("imageHeight")
                            )
                        }
                    )
                }
                // Only approved item assets get art; all other kinds and statuses are skipped.
                if (asset.string("kind") != "item" || asset.string("assetStatus") != "approved") continue
                val fileRef = requireNotNull(asset.optionalString("fileRef")) { "Approved item has no image" }
                val digest = requireNotNull(asset.optionalString("sha256")) { "Approved item has no digest" }
                // The digest must be exactly 64 lowercase hex characters; uppercase hex is
                // rejected.
                require(fileRef.isNotBlank() && digest.matches(Regex("[a-f0-9]{64}")))
                // An atlas cell must point at an approved, non-atlas sheet with the same image and digest
                atlasRecipe
                    ?.let { recipe ->
                        val sheet = requireNotNull(assets[recipe.sheetAssetKey]) { "Atlas sheet not registered" }
                        require(sheet.string("kind") == "item" && sheet.string("assetStatus") == "approved" && sheet["atlas"] == null &&
                            sheet.optionalString("fileRef") == fileRef && sheet.optionalString("sha256") == digest)
                        // Set.add returns false for a repeated (sheet, column, row), so a second
                        // item in the same cell fails.
                        require(occupiedAtlasCells.add(Triple(recipe.sheetAssetKey, recipe.column, recipe.row))) {
                            "Distinct items share an atlas cell"
                        }
                    }
                put(key, CatalogItemArt(key, fileRef, digest, atlasRecipe))
            }
        }
        // Cells on the same sheet must agree on the sheet size and must not overlap
        itemArt.values.mapNotNull { it.atlas }.groupBy { it.sheetAssetKey }.forEach { (_, cells) ->
            val dimensions = cells.mapNotNull { cell ->
                cell.sourceBounds?.let { it.imageWidth to it.imageHeight }
            }.distinct()
            // Cells without sourceBounds add nothing here; a sheet whose cells all lack bounds
            // skips the overlap test below.
            require(dimensions.size <= 1) { "Atlas sheet dimensions disagree" }
            val dimension = dimensions.singleOrNull() ?: return@forEach
            val rects = cells.map { it.sourceRect(dimension.first, dimension.second) }
            for (leftIndex in rects.indices) {
                // Each rectangle is paired only with earlier ones, so every unordered pair is
                // tested once.
                for (rightIndex in 0 until leftIndex) {
                    val left = rects[leftIndex]
                    val right = rects[rightIndex]
                    // The edges are half-open, so touching cells pass: left 0 with width 10
                    // against left 10 gives 10 < 10, false, and that pair does not overlap.
                    require(!(left.left < right.left + right.width && right.left < left.left + left.width &&
                        left.top < right.top + right.height && right.top < left.top + left.height)) {
                        "Distinct atlas objects overlap"
                    }
                }
            }
        }
        // The map is stored only after every check passes, so a failed check leaves no partly
        // built catalog.
        itemArtRecipes = itemArt
    }

    val version = root.string("catalogVersion")
    val themes = root.objects("themes").map { CatalogTheme(it.string("id"), it.string("name"), it.string("sceneAssetKey")) }
    val readingBriefs = root.objects("readingBriefs").map { CatalogReadingBrief(
        it.string("id"), it.string("themeId"), it.string("topic"), it.string("narrativeGoal"), it.string("genre"),
        it.getValue("levelRange").jsonArray.map { value -> value.jsonPrimitive.int },
        it.getValue("targetWordsByLevel").jsonArray.map { value -> value.jsonPrimitive.int },
        it.strings("factConstraints"), it.string("sceneAssetKey")
    ) }
    /**
     * Runs after init because of declaration order; moving it above init would read itemArtRecipes
     * before it is set. Entries follow the insertion order of groups.
     */
    val templates = groups.flatMap { (kind, field) -> root.objects(field).map { entry ->
        // Memory packs are complete only when every referenced item has approved art
        val itemClosure = kind != "memory" || entry.strings("itemIds").all { itemId ->
            val item = root.objects("items").single { it.string("id") == itemId }
            item.string("assetStatus") == "approved" && itemArt(item.string("assetKey")) != null
        }
        CatalogTemplate(entry.string("id"), entry.string("templateId"), entry.string("themeId"),
            kind, entry.int("level"), itemClosure)
    } }

    fun itemArt(assetKey: String): CatalogItemArt? = itemArtRecipes[assetKey]
    fun approvedItemArt(): Map<String, CatalogItemArt> = itemArtRecipes.toMap()

    companion object {
        // Maps each template kind to the JSON array that holds it.
        internal val groups = linkedMapOf("clock" to "clockTasks", "shop" to "shopTaskTemplates", "pattern" to "patternTemplates",
            "memory" to "memoryPacks", "word_context" to "wordContextTasks", "story_order" to "sequenceTasks",
            "route" to "routeScenarios")
        fun fromJson(source: String): LearningCatalog {
            val root = learningJson.parseToJsonElement(source).jsonObject
            // Only these exact version numbers are accepted; any other value fails before the
            // assets are read.
            require(root.int("schemaVersion") == 1 && root.int("targetTaskSchemaVersion") == 2 &&
                root.int("validatorVersion") == 1 && root.int("generatorVersion") == 1)
            val catalog = LearningCatalog(root)
            // Template ids must be unique across all groups, each template's theme must exist, and
            // its level must be 1 to 5.
            require(catalog.version.isNotBlank() && catalog.themes.map { it.id }.distinct().size == catalog.themes.size &&
                catalog.templates.map { it.id }.distinct().size == catalog.templates.size &&
                catalog.templates.all { template -> catalog.themes.any { it.id == template.themeId } && template.level in 1..5 })
            return catalog
        }
    }
}

/**
 * getValue throws when the key is missing.
 */
internal fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

/**
 * A missing key and JSON null both give null.
 */
internal fun JsonObject.optionalString(key: String): String? =
    this[key].takeUnless { it == null || it is JsonNull }?.jsonPrimitive?.content

internal fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

internal fun JsonObject.optionalInt(key: String): Int? =
    this[key].takeUnless { it == null || it is JsonNull }?.jsonPrimitive?.int

/**
 * A missing key gives an empty list, while a present value that is not an array of objects throws.
 */
internal fun JsonObject.objects(key: String): List<JsonObject> =
    this[key]?.jsonArray?.map { it.jsonObject }.orEmpty()

internal fun JsonObject.strings(key: String): List<String> =
    this[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
