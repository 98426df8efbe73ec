package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import ru.drabevan.model.StoryOrderCompletionProof
import ru.drabevan.model.StoryOrderDefinition
import ru.drabevan.model.TaskDefinition

// Column content of OrderLearningScreen, holding the values it captures.
class PuzzleLearningScreensLambda12(
    val definition: TaskDefinition,
    val proof: StoryOrderCompletionProof,
    val storyOrder: StoryOrderDefinition,
    val onComplete: Function1<*, *>,
    val state: LumiUiState,
) : Function3<ColumnScope, Composer, Int, Any?> {
    /**
     * Argument order must match OrderLearningScreen$lambda$0: captured values first, then scope,
     * composer and the changed flags Compose passes.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        `OrderLearningScreen$lambda$0`(
            definition,
            proof,
            storyOrder,
            onComplete,
            state,
            scope,
            composer,
            changed,
        )
}
