package ru.drabevan.app

class PairSwapper {
    /**
     * Returns the arguments swapped: (requestedSpace, activeSpace).
     */
    operator fun invoke(activeSpace: String, requestedSpace: String): Pair<String, String> = requestedSpace to activeSpace
}
