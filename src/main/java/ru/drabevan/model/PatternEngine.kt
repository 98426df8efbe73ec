/*
 * Builds pattern sequences from a rule and checks pattern definitions against them. Sequence
 * produces the first terms for a definition. Validate enforces size and value ranges and requires
 * every given token to equal the generated term at its place. Answers validates first, then reads
 * the expected answers from a newly generated sequence. A definition either lists leading tokens
 * to be continued, or gives visible tokens with nulls at the missing indices.
 */
package ru.drabevan.model

/**
 * Generates the sequences described by pattern rules and checks pattern
 * definitions before their answers are used.
 */
object PatternEngine {
    private fun sequence(d: PatternDefinition, count: Int): List<String> =
        List(count) { i ->
            when (d.rule) {
                // Counts from the first token parsed as an integer; for example, tokens "3","5"
                // with step 2 give 3, 5, 7.
                PatternRule.ADD_STEP -> (d.tokens.first().toInt() + d.step * i).toString()
                PatternRule.NUMBER_STEP -> (d.start + d.step * i).toString()
                PatternRule.REPEAT_BLOCK,
                PatternRule.COLOR_CYCLE,
                PatternRule.SIZE_CYCLE -> d.block[i % d.block.size]
                // Each block item appears repeatCount times in a row; for example, block a,b with
                // repeatCount 2 gives a, a, b, b, a.
                PatternRule.REPEAT_EACH -> d.block[(i / d.repeatCount) % d.block.size]
                // Only 2 × block.size terms exist, so validate ties visibleTokens to exactly that
                // length for this rule.
                PatternRule.MIRROR -> (d.block + d.block.reversed())[i]
            }
        }

    fun validate(d: PatternDefinition) {
        require(d.missingCount in 1..5)
        require(d.tokens.size <= 20)
        require(d.visibleTokens.size <= 20)
        if (d.rule in setOf(PatternRule.ADD_STEP, PatternRule.NUMBER_STEP)) {
            require(d.step in -1000..1000 && d.step != 0)
            require(d.start in -100_000..100_000)
            if (d.rule == PatternRule.ADD_STEP) {
                require(d.tokens.size >= 2 && d.tokens.all { it.toIntOrNull() in -100_000..100_000 })
            }
        } else {
            require(d.block.size in 1..8 && d.block.all { it.isNotBlank() && it.length <= 80 })
        }
        require(d.repeatCount in 1..5)
        if (d.visibleTokens.isNotEmpty()) {
            require(d.visibleTokens.size in 3..20)
            require(d.missingIndices.size in 1..5)
            require(d.missingIndices.distinct().size == d.missingIndices.size &&
                d.missingIndices.all { it in d.visibleTokens.indices })
            require(d.visibleTokens.indices.filter { d.visibleTokens[it] == null } == d.missingIndices.sorted())
            if (d.rule == PatternRule.MIRROR) {
                require(d.visibleTokens.size == d.block.size * 2)
            }
            val full = sequence(d, d.visibleTokens.size)
            require(d.visibleTokens.indices.all { d.visibleTokens[it] == null || d.visibleTokens[it] == full[it] })
            if (d.choiceTokens.isNotEmpty()) require(d.missingIndices.all { full[it] in d.choiceTokens })
        } else {
            require(d.tokens.size in 2..20)
            require(d.rule in setOf(PatternRule.ADD_STEP, PatternRule.REPEAT_BLOCK))
            require(d.tokens == sequence(d, d.tokens.size))
        }
    }

    fun answers(d: PatternDefinition): List<String> {
        validate(d)
        if (d.visibleTokens.isEmpty()) {
            // Continues past the given tokens; for example, tokens 2,4,6 with step 2 and
            // missingCount 2 return 8 and 10.
            val full = sequence(d, d.tokens.size + d.missingCount)
            return full.drop(d.tokens.size)
        }
        val full = sequence(d, d.visibleTokens.size)
        return d.missingIndices.map { full[it] }
    }
}
