/*
 * Finds the bounding box of all slots, signs, rules, labels and the division column, then moves
 * every item by its top-left corner so positions stay relative to each other.
 */
package ru.drabevan.app

// Shifts every item so the occupied area starts at row 0 and column 0, and shrinks the grid to fit it.
internal fun NotebookGridLayout.trimEmptyBorders(): NotebookGridLayout {
    // If every list is empty and divisionColumn is null, min() throws NoSuchElementException.
    val minCol = (slots.map { it.column } + signs.map { it.column } + rules.map { it.firstColumn } + labels.map { it.column } + listOfNotNull(divisionColumn)).min()
    // A division column counts as covering rows 0 up to 2, exclusive.
    val minRow = (slots.map { it.row } + signs.map { it.row } + rules.map { it.row } + labels.map { it.row } + (if (divisionColumn != null) listOf(0) else emptyList())).min()
    // Upper bounds are exclusive: slots at columns 3 through 5 give minCol 3 and maxCol 6, so
    // newCols is 3.
    val maxCol = (slots.map { it.column + 1 } + signs.map { it.column + 1 } + rules.map { it.lastColumnExclusive } + labels.map { it.column + it.columns } + listOfNotNull(divisionColumn)).max()
    val maxRow = (slots.map { it.row + 1 } + signs.map { it.row + 1 } + rules.map { it.row } + labels.map { it.row + 1 } + (if (divisionColumn != null) listOf(2) else emptyList())).max()
    val newCols = maxCol - minCol
    val newRows = maxRow - minRow
    return copy(columns = newCols, rows = newRows, slots = slots.map { it.copy(row = it.row - minRow, column = it.column - minCol) }, signs = signs.map { it.copy(row = it.row - minRow, column = it.column - minCol) }, rules = rules.map { it.copy(row = it.row - minRow, firstColumn = it.firstColumn - minCol, lastColumnExclusive = it.lastColumnExclusive - minCol) }, divisionColumn = divisionColumn?.minus(minCol), labels = labels.map { it.copy(row = it.row - minRow, column = it.column - minCol) })
}
