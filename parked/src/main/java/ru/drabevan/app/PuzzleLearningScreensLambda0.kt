package ru.drabevan.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Ref
import ru.drabevan.model.RouteCompletionProof
import ru.drabevan.model.RouteDefinition
import ru.drabevan.model.TaskDefinition

// Column content of RouteLearningScreen, holding the values it captures.
class PuzzleLearningScreensLambda0(
    val definition: TaskDefinition,
    val proof: RouteCompletionProof,
    val onComplete: Function1<*, *>,
    val state: LumiUiState,
    val route: RouteDefinition,
    val fraction: Float,
    val completed: Set<*>,
    val counter: Ref.IntRef,
) : Function3<ColumnScope, Composer, Int, Any?> {
    /**
     * Argument order must match RouteLearningScreen$lambda$1: captured values first, then scope,
     * composer and changed. counter is a shared Ref.IntRef, so its changes outlive each call.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        `RouteLearningScreen$lambda$1`(
            definition,
            proof,
            onComplete,
            state,
            route,
            fraction,
            completed,
            counter,
            scope,
            composer,
            changed,
        )
}
