/*
 * Finishes Google login with the challenge, ID token and device model; failures rethrow.
 */
package ru.drabevan.app

import android.os.Build

internal suspend fun LumiViewModel.dispatchGoogleLogin(action: Action.GoogleResult) {
    family.completeGoogleLogin(action.challengeId, action.idToken, Build.MODEL).getOrThrow()
}
