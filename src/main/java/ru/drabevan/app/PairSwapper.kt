package ru.drabevan.app

class PairSwapper {
    /**
     * Returns the arguments swapped: (scope, childId).
     */
    operator fun invoke(childId: String, scope: String): Pair<String, String> = scope to childId
}
