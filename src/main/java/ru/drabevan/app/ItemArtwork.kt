package ru.drabevan.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import ru.drabevan.model.CatalogItemArt

/**
 * Draws an item's artwork from its atlas cell, falling back to the single-file drawable,
 * tagged `item-art-<assetKey>`; an empty box is drawn when no artwork is available.
 */
@Composable
internal fun ItemArtwork(assetKey: String, art: CatalogItemArt?, modifier: Modifier = Modifier) {
    // An atlas cell takes precedence over the single-file drawable.
    val atlasSlot = art?.atlas
    if (atlasSlot == null) {
        // No atlas cell: use the single-file item drawable, if any.
        val legacy = itemForAsset(assetKey)
        if (legacy != null) {
            Image(
                painter = painterResource(legacy),
                contentDescription = null,
                modifier = modifier.testTag("item-art-$assetKey"),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Unknown item asset: leave an empty placeholder.
            Box(modifier)
        }
        return
    }
    // Only these six sheet keys are known; any other key draws an empty box.
    val resource = when (atlasSlot.sheetAssetKey) {
        "items-atlas-01" -> R.drawable.lumi_items_atlas_01
        "items-atlas-02" -> R.drawable.lumi_items_atlas_02
        "items-atlas-03" -> R.drawable.lumi_items_atlas_03
        "items-atlas-04" -> R.drawable.lumi_items_atlas_04
        "items-atlas-05" -> R.drawable.lumi_items_atlas_05
        "items-atlas-06" -> R.drawable.lumi_items_atlas_06
        else -> null
    }
    if (resource == null) {
        // The placeholder has no test tag, so tests can tell missing artwork from drawn artwork.
        Box(modifier)
        return
    }
    val context = LocalContext.current
    val resources = context.resources
    // Sheets come from the shared cache, so recomposition does not decode the bitmap again.
    val sheet = remember(resource, resources) { ItemBitmapCache.load(resources, resource) }
    // Keyed on the sheet and the atlas cell so the painter is not rebuilt on every recomposition.
    val painter =
        remember(sheet, atlasSlot) {
            // A failure computing the cell rectangle or building the painter falls back to an
            // empty box rather than throwing out of composition.
            runCatching {
                AtlasItemPainter(sheet, atlasSlot.sourceRect(sheet.width, sheet.height))
            }.getOrNull()
        }
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier.testTag("item-art-$assetKey"),
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(modifier)
    }
}
