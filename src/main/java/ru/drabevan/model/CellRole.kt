package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Role of a cell in a written calculation. */
@Serializable enum class CellRole {
    /** Operand digit. */
    OPERAND,
    /** Result digit. */
    RESULT,
    /** Carry cell. */
    CARRY,
    /** Cell where a borrow is recorded. */
    BORROW_UPDATE,
    /** Digit of a multiplication partial product. */
    PARTIAL_PRODUCT,
    /** Zero written in a partial product. */
    PLACE_ZERO,
    /** Cells of a long division. */
    QUOTIENT,
    /**
     * Also long-division cells; entries serialize by name, so renaming one changes its serialized
     * form.
     */
    PRODUCT,
    REMAINDER,
    BRING_DOWN,
}
