/*
 * Plays out moves on the square grid of a RouteDefinition, with cells numbered row-major. solution
 * does a breadth-first search, so it returns a shortest command list; path replays commands into
 * the cells visited; check grades a proof. Each of them goes through next, which rejects moves off
 * the grid or into blocked cells.
 */
package ru.drabevan.model

object RouteEngine {
    fun solution(d: RouteDefinition): List<Direction> {
        // Entries pair a cell with the commands that reach it; seen marks cells when they are
        // queued, so each cell is expanded once.
        val queue = ArrayDeque<Pair<Int, List<Direction>>>()
        queue.add(d.start to emptyList())
        val seen = mutableSetOf(d.start)
        while (queue.isNotEmpty()) {
            val (pos, commands) = queue.removeFirst()
            if (pos == d.goal) return commands
            for (direction in Direction.entries) {
                val next = next(d, pos, direction) ?: continue
                if (seen.add(next)) queue.add(next to commands + direction)
            }
        }
        // Reached only when the goal is unreachable, which gives the same result as start equal to
        // goal.
        return emptyList()
    }

    fun path(d: RouteDefinition, commands: List<Direction>): List<Int> {
        var position = d.start
        val result = mutableListOf(position)
        // Stops at the first move that leaves the grid or hits a blocked cell
        for (direction in commands) {
            position = next(d, position, direction) ?: break
            result += position
        }
        return result
    }

    fun check(d: RouteDefinition, p: RouteCompletionProof): StepValidation {
        // The 100-command cap always applies; maxSteps can only tighten it.
        if (p.commands.size > 100 || d.maxSteps != null && p.commands.size > d.maxSteps) {
            return StepValidation.Wrong(emptyList(), "too_many_steps")
        }
        if (p.commands.isEmpty()) {
            return StepValidation.Incomplete(listOf("commands"))
        }
        var position = d.start
        for (direction in p.commands) {
            position = next(d, position, direction) ?: return StepValidation.Wrong(emptyList(), "blocked_route")
        }
        return if (position == d.goal) StepValidation.Completed else StepValidation.Wrong(emptyList(), "goal_not_reached")
    }

    // Cell index one step away in the given direction, or null if off the grid or blocked
    private fun next(d: RouteDefinition, position: Int, direction: Direction): Int? {
        // Example: with size 4, position 6 is row 1, col 2; RIGHT gives 7 and UP gives 2.
        val row = position / d.size
        val col = position % d.size
        val newRow = when (direction) {
            Direction.UP -> row - 1
            Direction.DOWN -> row + 1
            Direction.LEFT, Direction.RIGHT -> row
        }
        val newCol = when (direction) {
            Direction.LEFT -> col - 1
            Direction.RIGHT -> col + 1
            Direction.UP, Direction.DOWN -> col
        }
        if (newRow !in 0 until d.size || newCol !in 0 until d.size) return null
        return (newRow * d.size + newCol).takeIf { it !in d.blocked }
    }
}
