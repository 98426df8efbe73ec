/*
 * Names each sound cue and binds it to the raw resource LumiAudioPlayer loads for it.
 */
package ru.drabevan.app

import androidx.annotation.RawRes

enum class LumiCue(@param:RawRes internal val rawResource: Int) {
    STEP(R.raw.lumi_step), COMPLETE(R.raw.lumi_complete), PAGE(R.raw.lumi_page),
    PAIR(R.raw.lumi_pair), REWARD(R.raw.lumi_reward), PLACE(R.raw.lumi_place),
}
