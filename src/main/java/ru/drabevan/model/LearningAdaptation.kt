/*
 * Computes the next skill state after one finished task. Using two or more hints, or making three
 * or more errors, lowers the level. Three clean runs in a row raise it. The level stays within 1
 * to 5.
 */
package ru.drabevan.model

object LearningAdaptation {
    fun observe(previous: LearningSkillState, hints: Int, errors: Int): LearningSkillState {
        require(hints >= 0 && hints < 101 && errors >= 0 && errors < 10_001)
        val successes = if (hints == 0 && errors == 0) previous.successes + 1 else 0
        val levelAfterUse = when {
            hints >= 2 || errors >= 3 -> (previous.level - 1).coerceAtLeast(1)
            successes >= 3 -> (previous.level + 1).coerceAtMost(5)
            else -> previous.level
        }
        // The streak resets on any level change, and on reaching 3 even at level 5. For example,
        // successes 2 plus a clean run moves level 3 to 4 with successes 0.
        return LearningSkillState(
            level = levelAfterUse,
            successes = if (levelAfterUse == previous.level && successes < 3) successes else 0,
            completed = previous.completed + 1,
        )
    }
}
