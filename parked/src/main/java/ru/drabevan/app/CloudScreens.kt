package ru.drabevan.app

import android.content.ClipData

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import ru.drabevan.model.FamilyLink

internal suspend fun copyFamilyCode(
    clipboard: Clipboard,
    link: FamilyLink,
) {
    // Only the code text is copied; the label just describes the clip.
    val clipData = ClipData.newPlainText("Код Lumi", link.code)
    val clipEntry = ClipEntry(clipData)
    clipboard.setClipEntry(clipEntry)
}
