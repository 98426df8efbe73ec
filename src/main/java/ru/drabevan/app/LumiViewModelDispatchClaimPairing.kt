/*
 * Claims pairing with the trimmed code and device model, then switches to the cloud family.
 */
package ru.drabevan.app

import android.os.Build

internal suspend fun LumiViewModel.dispatchClaimPairing(action: Action.ClaimPairing) {
    val code = action.code.trim()
    family.claimPairing(code, Build.MODEL).getOrThrow()
    family.useCloudFamily().getOrThrow()
}
