/*
 * Renders a practice shop in Compose for three modes: building a basket and paying with change,
 * staying within a budget, or comparing prices. The current ShopCompletionProof is read from state
 * on each composition, and every tap dispatches Action.UpdateGameProof with a modified copy, so
 * the basket, selection and coins live in app state rather than locally. The only local state is
 * the typed answer text. Once gameCompleted reports true, every input is disabled. trainingCoins
 * and trainingValue turn cent amounts into labels for the training coins.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

import ru.drabevan.model.Coins
import ru.drabevan.model.ShopCompletionProof
import ru.drabevan.model.ShopDefinition
import ru.drabevan.model.ShopGoal
import ru.drabevan.model.ShopMode
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TaskPresentation
import ru.drabevan.model.narration

private fun narration(presentation: TaskPresentation, text: String): String = presentation.narration(text)

/**
 * Whole amounts drop the fraction, so 500 cents gives "5"; any other amount goes through
 * Coins.format.
 */
private fun trainingValue(cents: Long): String =
    if (cents % 100L == 0L) (cents / 100L).toString() else Coins.format(cents)

/**
 * Picks the Russian plural form from the whole part. The 11–14 check must come before the
 * last-digit checks: 1200 gives 12 and "учебных монет", while 2100 gives 21 and "учебная монета".
 * Any fractional amount uses "учебной монеты".
 */
fun trainingCoins(cents: Long): String =
    trainingValue(cents) + " " + when {
        cents % 100L != 0L -> "учебной монеты"
        (cents / 100L) % 100L in 11L..14L -> "учебных монет"
        (cents / 100L) % 10L == 1L -> "учебная монета"
        (cents / 100L) % 10L in 2L..4L -> "учебные монеты"
        else -> "учебных монет"
    }

@Composable
fun ShopLearningScreen(task: TaskDefinition, shop: ShopDefinition, state: LumiUiState, dispatch: (Action) -> Unit) {
    // When there is no proof, or it is of another type, an empty proof is built from the task id,
    // validator version and shop mode. The first dispatched copy of it stores it in state.
    val proof = state.game.learning.proof as? ShopCompletionProof
        ?: ShopCompletionProof(task.id, task.validatorVersion, shop.mode)
    val completed = gameCompleted(state)
    // Above a font scale of 1.35, the item grid drops to one column per row (see the chunked call
    // below).
    val largeText = LocalDensity.current.fontScale > 1.35f
    ScreenColumn {
        Heading(
            narration(task.presentation, task.presentation.title.ifBlank { "Лавка" }),
            narration(
                task.presentation,
                task.presentation.instruction.ifBlank {
                    when (shop.mode) {
                        ShopMode.BUY_CHANGE -> "Собери покупку, заплати и отсчитай сдачу"
                        ShopMode.BUDGET -> "Собери покупку в пределах бюджета"
                        ShopMode.COMPARE -> "Сравни цены и выбери ответ"
                    }
                }
            )
        )
        // The scene comes from the task's asset key first, then from the store theme matching
        // state.shopThemeId, then from the default shop drawable.
        LumiScene(sceneForAsset(task.presentation.sceneAssetKey) ?: storeThemes.firstOrNull { it.id == state.shopThemeId }?.scene ?: R.drawable.lumi_scene_shop)
        Text("Это учебные монеты. Кошелёк наград здесь не расходуется.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        if (shop.mode == ShopMode.BUDGET) {
            Panel(color = lavender) {
                Text("Бюджет: ${trainingCoins(shop.budgetCents)}", style = MaterialTheme.typography.titleMedium)
                Text("Выбери не меньше ${shop.minimumDistinctItems} разных предметов", style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (shop.requiredBasket.isNotEmpty()) {
            Panel {
                Text("Список покупок", style = MaterialTheme.typography.titleMedium)
                // An id with no matching item shows an empty label followed by its count.
                shop.requiredBasket.forEach { (id, count) -> Text("${shop.items.firstOrNull { it.id == id }?.label.orEmpty()} · $count") }
            }
        }
        // COMPARE shows only the items whose ids are in compareItemIds; the other modes show every
        // item.
        val items = if (shop.mode == ShopMode.COMPARE) shop.items.filter { it.id in shop.compareItemIds } else shop.items
        // IntrinsicSize.Min on the row, together with fillMaxHeight on each panel, makes both
        // panels in a row as tall as the taller one.
        items.chunked(if (largeText) 1 else 2).forEach { row ->
            Row(
                Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { item ->
                    Panel(Modifier.weight(1f).fillMaxHeight(), color = when {
                        item.id in proof.selectedItemIds -> lavender
                        else -> MaterialTheme.colorScheme.surface
                    }) {
                        ItemArtwork(item.assetKey, state.itemArt[item.assetKey], Modifier.fillMaxWidth().height(88.dp))
                        Text(item.label, style = MaterialTheme.typography.titleMedium)
                        Text(trainingCoins(item.priceCents), style = MaterialTheme.typography.bodyMedium, fontFamily = numberFont)
                        // Choosing here replaces the whole selection with this one id, so at most
                        // one item is selected. With the PRICE_DIFFERENCE goal, items have no
                        // control and the answer is typed into the field below.
                        if (shop.mode == ShopMode.COMPARE && shop.goal != ShopGoal.PRICE_DIFFERENCE) {
                            SecondaryButton(
                                if (item.id in proof.selectedItemIds) "Выбрано" else "Выбрать",
                                { dispatch(Action.UpdateGameProof(proof.copy(selectedItemIds = listOf(item.id)))) },
                                enabled = !completed
                            )
                        } else if (shop.mode != ShopMode.COMPARE) {
                            val count = proof.basket[item.id] ?: 0
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                                // Writes count − 1 and then drops non-positive entries, so taking
                                // away the last unit removes the key rather than storing 0. The
                                // enabled check keeps count from going negative.
                                TextButton(
                                    { dispatch(Action.UpdateGameProof(proof.copy(basket = (proof.basket + (item.id to count - 1)).filterValues { it > 0 }))) },
                                    Modifier.sizeIn(48.dp, 48.dp).semantics { contentDescription = "Убрать один: ${item.label}" },
                                    enabled = !completed && count > 0
                                ) { Text("−", style = MaterialTheme.typography.titleLarge) }
                                Text(
                                    count.toString(),
                                    modifier = Modifier.semantics { contentDescription = "${item.label}: $count штук" },
                                    fontFamily = numberFont
                                )
                                // Adding stops at item.maxQuantity because of the enabled
                                // condition.
                                TextButton(
                                    { dispatch(Action.UpdateGameProof(proof.copy(basket = proof.basket + (item.id to count + 1)))) },
                                    Modifier.sizeIn(48.dp, 48.dp).semantics { contentDescription = "Добавить один: ${item.label}" },
                                    enabled = !completed && count < item.maxQuantity
                                ) { Text("+", style = MaterialTheme.typography.titleLarge) }
                            }
                        }
                    }
                }
            }
        }
        // Payment and change are chosen separately, from the same denominations but from separate
        // coin inventories.
        if (shop.mode == ShopMode.BUY_CHANGE) {
            CoinSelection("Оплата", shop.denominations, shop.availablePayment, proof.payment, completed) {
                dispatch(Action.UpdateGameProof(proof.copy(payment = it)))
            }
            CoinSelection("Сдача", shop.denominations, shop.availableChange, proof.change, completed) {
                dispatch(Action.UpdateGameProof(proof.copy(change = it)))
            }
        } else if (shop.mode == ShopMode.BUDGET || shop.goal == ShopGoal.PRICE_DIFFERENCE) {
            // The raw text is kept in rememberSaveable keyed by task.id, so partial input such as
            // "3," survives recomposition and is reset for a new task. It starts from any stored
            // answerCents.
            val text = rememberSaveable(task.id) { mutableStateOf(proof.answerCents?.let(Coins::format).orEmpty()) }
            // Input is limited to digits, commas and dots, at most 10 characters. Whatever
            // Coins.parse returns, including an unparsable result, replaces answerCents on every
            // keystroke.
            OutlinedTextField(
                value = text.value,
                onValueChange = {
                    text.value = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(10)
                    dispatch(Action.UpdateGameProof(proof.copy(answerCents = Coins.parse(text.value))))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !completed,
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = numberFont),
                label = { Text(if (shop.mode == ShopMode.BUDGET) "Сколько монет останется?" else "На сколько отличаются цены?") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        GameFooter(state, dispatch)
    }
}

/**
 * Shows one button per denomination that adds a coin to the selected map (denomination to count),
 * plus one button that clears the selection. The caller receives the whole new map through
 * onChange.
 */
@Composable
private fun CoinSelection(
    title: String,
    denominations: List<Long>,
    inventory: Map<Long, Int>,
    selected: Map<Long, Int>,
    completed: Boolean,
    onChange: (Map<Long, Int>) -> Unit
) = Panel {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Text("Выбери монеты", style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        denominations.forEach { denomination ->
            val count = selected[denomination] ?: 0
            OutlinedButton(
                { onChange(selected + (denomination to count + 1)) },
                modifier = Modifier
                    .heightIn(min = 54.dp)
                    .semantics { contentDescription = "Добавить монету номиналом ${trainingValue(denomination)}, выбрано $count" },
                // An empty inventory allows up to 100 coins of each denomination
                enabled = !completed && count < (inventory[denomination] ?: if (inventory.isEmpty()) 100 else 0)
            ) {
                Text(trainingValue(denomination), fontFamily = numberFont)
                // The ×count suffix appears only after at least one coin of that denomination is
                // chosen.
                if (count > 0) Text(" ×$count", fontFamily = numberFont)
            }
        }
    }
    // Coins can be removed only all at once; there is no way to take away a single coin.
    if (selected.isNotEmpty()) SecondaryButton("Убрать выбранные монеты", { onChange(emptyMap()) }, enabled = !completed)
}
