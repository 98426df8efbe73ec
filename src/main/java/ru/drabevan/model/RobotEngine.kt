/*
 * Builds, solves and checks grid puzzles where a robot moves one cell per arrow command. generate
 * keeps the first seeded layout that solution can solve, and check replays commands with the same
 * step rule.
 */
package ru.drabevan.model

import kotlin.random.Random

object RobotEngine {
  private val moves = listOf("↑", "→", "↓", "←")

  fun generate(seed: Long, level: Int): RobotBoard {
    val random = Random(seed)
    // The same seed always gives the same board. The count is level+1 clamped to 2..6, so level 0
    // gives 2. After 40 unsolvable draws, a fixed layout is used.
    repeat(40) {
      val blocked = (0..15)
        .filterNot { it == 12 || it == 3 }
        .shuffled(random)
        .take((level + 1).coerceIn(2, 6))
        .toSet()
      val board = RobotBoard("robot:$seed", blocked = blocked)
      if (solution(board).isNotEmpty()) return board
    }
    return RobotBoard("robot:$seed", blocked = setOf(5, 10))
  }

  private fun step(position: Int, direction: String, size: Int): Int? {
    // Unknown commands lead nowhere
    if (direction !in moves) return null
    val row = position / size
    val col = position % size
    val nextRow = when (direction) {
      "↑" -> row - 1
      "↓" -> row + 1
      else -> row
    }
    val nextCol = when (direction) {
      "←" -> col - 1
      "→" -> col + 1
      else -> col
    }
    // With size 4, cell 7 is row 1, col 3, so "→" gives col 4 and returns null.
    if (nextRow !in 0 until size || nextCol !in 0 until size) return null
    return nextRow * size + nextCol
  }

  fun solution(board: RobotBoard): List<String> {
    val queue = ArrayDeque<Pair<Int, List<String>>>()
    queue.add(board.start to emptyList())
    val seen = mutableSetOf(board.start)
    while (queue.isNotEmpty()) {
      val (position, path) = queue.removeFirst()
      if (position == board.goal) return path
      for (move in moves) {
        val next = step(position, move, board.size) ?: continue
        // Cells are marked when queued, so breadth-first order returns a shortest path, or an
        // empty list if the goal is unreachable.
        if (next !in board.blocked && seen.add(next)) {
          queue.add(next to (path + move))
        }
      }
    }
    return emptyList()
  }

  fun check(board: RobotBoard, commands: List<String>): RouteResult {
    var position = board.start
    val visited = mutableListOf(position)
    for (command in commands) {
      val next = step(position, command, board.size) ?: return RouteResult(
        false,
        visited,
        "Робот дошёл до края поля. Измени маршрут.",
      )
      position = next
      // visited never includes the blocked cell, and success needs the last command to end on the
      // goal.
      if (position in board.blocked) {
        return RouteResult(false, visited, "На пути дерево. Попробуй обойти его.")
      }
      visited += position
    }
    return RouteResult(
      position == board.goal,
      visited,
      if (position == board.goal) "Робот нашёл звезду!" else "Добавь шаги до звезды.",
    )
  }
}
