/*
 * Compose screens for the games hub. GamesScreen lists the games, ShopSetupScreen picks a shop
 * theme, GameScreen renders the active task by its payload type, and GameFooter shows feedback,
 * checking and completion. Two lookups turn asset keys into drawable ids. Each screen reads
 * LumiUiState and reports user intent only through dispatch; the one piece of local state is the
 * Memory dialog flag. A NewGame action is expected to fill state.game.definition, which GameScreen
 * then routes to a per-game screen.
 */
package ru.drabevan.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.drabevan.model.ClockDefinition
import ru.drabevan.model.Coins
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.MemoryDefinition
import ru.drabevan.model.PatternDefinition
import ru.drabevan.model.RouteDefinition
import ru.drabevan.model.ShopDefinition
import ru.drabevan.model.StoryOrderDefinition
import ru.drabevan.model.WordContextDefinition

/**
 * The order of this list matters: ShopSetupScreen falls back to the first entry (groceries) when
 * the saved theme id matches nothing. With eight entries, two per row gives four full rows. Each
 * id is the value sent in SetShopTheme.
 */
private val StoreThemes = listOf(
    StoreTheme("shop-groceries", "Продукты", R.drawable.lumi_scene_shop),
    StoreTheme("shop-bakery", "Пекарня", R.drawable.lumi_scene_bakery),
    StoreTheme("shop-stationery", "Канцелярия", R.drawable.lumi_scene_stationery),
    StoreTheme("shop-toys", "Игрушки", R.drawable.lumi_scene_toys),
    StoreTheme("shop-flowers", "Цветы", R.drawable.lumi_scene_flowers),
    StoreTheme("shop-books", "Книги", R.drawable.lumi_scene_books),
    StoreTheme("shop-sports", "Спорт", R.drawable.lumi_scene_sports),
    StoreTheme("shop-workshop", "Мастерская", R.drawable.lumi_scene_workshop),
)

/**
 * Every call returns the same private list instance, typed as a read-only List.
 */
val storeThemes: List<StoreTheme> get() = StoreThemes

/**
 * Shows the vocabulary card, the world picker and the current world's scene, then a grid of seven
 * game cards. Most cards start a new game directly, but the shop card goes to theme setup and the
 * Memory card can be blocked for the chosen world.
 */
@Composable fun GamesScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // These are the worlds that have Memory cards. With no map entry this is an empty list, so any
    // world other than "all" opens the dialog.
    val availableWorlds = state.availableGameWorlds[Screen.MEMORY].orEmpty()
    // Above 1.35 cards go one per row: a fontScale of 1.5 gives single cards, 1.0 gives pairs.
    val largeFont = LocalDensity.current.fontScale > 1.35f
    ScreenColumn {
        Heading("Игры", "Думай, пробуй и открывай новое")
        ActivityCard(
            title = "Мир слов", subtitle = "Значения, загадки и повторение слов",
            icon = Icons.Outlined.AutoStories, color = mint
        ) { dispatch(Action.Go(Screen.VOCABULARY)) }
        WorldPicker(state, dispatch)
        // An unknown worldId falls back to the first learning world; first() throws if
        // learningWorlds is empty.
        LumiScene((learningWorlds.firstOrNull { it.id == state.worldId } ?: learningWorlds.first()).scene)
        val child = state.family.child
        // Without a child profile the route card is titled with the default mascot name.
        val mascotName = child?.mascotName ?: "Луми"
        val entries = listOf(
            GameEntry("Комната с часами", "Часы, минуты и время суток", Icons.Outlined.Schedule, Screen.CLOCK),
            GameEntry("Лавка", "Покупки, бюджет и сдача", Icons.Outlined.ShoppingBasket, Screen.SHOP_SETUP),
            GameEntry("Найди пары", "Запомни картинки", Icons.Outlined.GridView, Screen.MEMORY),
            GameEntry("Закономерности", "Продолжи ряд чисел и фигур", Icons.Outlined.Search, Screen.PATTERN),
            GameEntry("Слово в истории", "Выбери слово по смыслу", Icons.Outlined.AutoStories, Screen.CONTEXT),
            GameEntry("Собери историю", "Что было сначала?", Icons.AutoMirrored.Outlined.Sort, Screen.SEQUENCE),
            GameEntry("Маршрут $mascotName", "Составь план и найди дорогу", Icons.Outlined.Route, Screen.ROBOT),
        )
        // Seven entries chunked by two give four rows, and the last row holds a single card.
        entries.chunked(if (largeFont) 1 else 2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.height(IntrinsicSize.Min)) {
                // Shop uses Go rather than NewGame so no game starts before a theme is chosen. The
                // "all" world skips the Memory availability check entirely.
                row.forEach { entry ->
                    ActivityCard(entry.title, entry.subtitle, entry.icon, Modifier.weight(1f).fillMaxHeight()) {
                        // Memory cards are not ready for every world: offer the worlds that have them instead
                        if (entry.screen == Screen.SHOP_SETUP) dispatch(Action.Go(Screen.SHOP_SETUP))
                        else if (entry.screen == Screen.MEMORY && state.worldId != "all" && state.worldId !in availableWorlds) showDialog = true else dispatch(Action.NewGame(entry.screen))
                    }
                }
                // In two-column mode the lone seventh card gets an empty weighted partner, so it
                // keeps half the width instead of stretching. In large-font mode the card is meant
                // to fill the row.
                if (row.size == 1 && !largeFont) Spacer(Modifier.weight(1f))
            }
        }
    }
    // Each world button dispatches SetWorld before NewGame(MEMORY), so the world switch is sent
    // first. It also closes the dialog. The buttons come from learningWorlds filtered by
    // availableWorlds, so an available id with no learning world gets no button. The waiting text
    // shows only when nothing is available.
    if (showDialog) AlertDialog(onDismissRequest = { showDialog = false }, confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Понятно") } }, title = { Text("Мир игры") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("В выбранном мире карточки ещё готовятся. Эти наборы уже можно открыть:"); learningWorlds.filter { it.id in availableWorlds }.forEach { world -> SecondaryButton(world.title, { dispatch(Action.SetWorld(world.id)); showDialog = false; dispatch(Action.NewGame(Screen.MEMORY)) }) }; if (availableWorlds.isEmpty()) Text("Подождём, пока загрузится каталог игр.") } })
}

/**
 * Lets the child choose one of StoreThemes and then either opens a fresh shop or resumes an
 * unfinished one.
 */
@Composable fun ShopSetupScreen(state: LumiUiState, dispatch: (Action) -> Unit) {
    // A null or unknown shopThemeId selects the first theme, so exactly one button always looks
    // selected.
    val selectedTheme = StoreThemes.firstOrNull { it.id == state.shopThemeId } ?: StoreThemes.first()
    val largeFont = LocalDensity.current.fontScale > 1.35f
    ScreenColumn {
        Heading("Какую лавку откроем?", "В каждой — новые покупки и задачи")
        LumiScene(selectedTheme.scene)
        StoreThemes.chunked(if (largeFont) 1 else 2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Selection is marked three ways: the semantics selected flag for accessibility, a
                // lavender container, and a thicker pine border.
                row.forEach { theme ->
                    OutlinedButton(
                        onClick = { dispatch(Action.SetShopTheme(theme.id)) },
                        modifier = Modifier.weight(1f).heightIn(min = 58.dp).semantics { selected = theme.id == selectedTheme.id },
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = if (theme.id == selectedTheme.id) lavender else MaterialTheme.colorScheme.surface),
                        border = BorderStroke(if (theme.id == selectedTheme.id) 2.dp else 1.dp, if (theme.id == selectedTheme.id) pine else MaterialTheme.colorScheme.outline),
                    ) { Text(theme.title, textAlign = TextAlign.Center) }
                }
            }
        }
        // A polite live region lets accessibility services announce this text without
        // interrupting.
        Panel(color = lavender) { Text("Вход в лавку бесплатный. Бюджет и стоимость задаёт взрослый.", color = pine, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        // Disabled while any busy marker is present, which prevents starting a shop while other
        // work is in flight.
        PrimaryButton("Открыть лавку", { dispatch(Action.NewGame(Screen.SHOP)) }, enabled = state.busy.isEmpty(), icon = Icons.Outlined.ShoppingBag)
        // Resuming needs the current definition to be an unsolved shop. Go keeps that definition,
        // whereas NewGame would replace it.
        val payload = state.game.definition?.payload
        if (payload is ShopDefinition && !state.game.solved) SecondaryButton("Продолжить прежнюю покупку", { dispatch(Action.Go(Screen.SHOP)) })
    }
}

/**
 * The screen argument matters only when no definition exists, as the game to start. Otherwise the
 * payload's runtime type alone picks the renderer, whatever screen was requested.
 */
@Composable fun GameScreen(screen: Screen, state: LumiUiState, dispatch: (Action) -> Unit) {
    val definition = state.game.definition
    // The early return keeps the when below from running with a null definition.
    if (definition == null) { ScreenColumn { Heading("Новое открытие", "Задание ещё не выбрано"); PrimaryButton("Начать игру", { dispatch(Action.NewGame(screen)) }, icon = Icons.Outlined.PlayArrow); SecondaryButton("Все игры", { dispatch(Action.Go(Screen.GAMES)) }) }; return }
    when (val payload = definition.payload) {
        is ClockDefinition -> ClockLearningScreen(definition, payload, state, dispatch)
        is ShopDefinition -> ShopLearningScreen(definition, payload, state, dispatch)
        is MemoryDefinition -> MemoryLearningScreen(definition, payload, state, dispatch)
        is PatternDefinition -> PatternLearningScreen(definition, payload, state, dispatch)
        is WordContextDefinition -> ContextLearningScreen(definition, payload, state, dispatch)
        is StoryOrderDefinition -> OrderLearningScreen(definition, payload, state, dispatch)
        is RouteDefinition -> RouteLearningScreen(definition, payload, state, dispatch)
        else -> ScreenColumn { Heading("Выбери игру"); PrimaryButton("Все игры", { dispatch(Action.Go(Screen.GAMES)) }) }
    }
}

/**
 * A task counts as done when it is solved or its completion state is local, pending-server or
 * confirmed. Any other state counts as done only if solved is set.
 */
fun gameCompleted(state: LumiUiState): Boolean = state.game.solved || state.game.completionState in setOf(
    LearningCompletionState.PERSISTED_LOCAL, LearningCompletionState.PENDING_SERVER, LearningCompletionState.CONFIRMED,
)

/**
 * canCheck lets a game screen disable the check button, for example until an answer is chosen; it
 * defaults to enabled.
 */
@Composable fun GameFooter(state: LumiUiState, dispatch: (Action) -> Unit, canCheck: Boolean = true) {
    Feedback(state.game.feedback)
    // The hint is shown as a second feedback block only when it has non-whitespace text.
    if (state.game.hintText.isNotBlank()) Feedback(state.game.hintText)
    if (gameCompleted(state)) {
        Panel(color = mint) {
            Text("Получилось!", style = MaterialTheme.typography.titleLarge)
            // Only the pending-server state adds this note; local and confirmed completions show
            // just the success panel.
            if (state.game.completionState == LearningCompletionState.PENDING_SERVER) Text("Результат сохранён. Синхронизируем, когда появится интернет.")
            // Uses state.game.kind so the next task is the same kind of game as the one just
            // finished.
            PrimaryButton("Ещё задание", { dispatch(Action.NewGame(state.game.kind)) }, icon = Icons.Outlined.Add)
            SecondaryButton("Все игры", { dispatch(Action.Go(Screen.GAMES)) })
        }
    } else {
        // The reward line is skipped when the reward is null, zero or negative.
        state.game.rewardCents?.takeIf { it > 0 }?.let { Text("За задание +${Coins.format(it)} монеты", color = pine, style = MaterialTheme.typography.bodySmall) }
        PrimaryButton("Проверить", { dispatch(Action.CheckLearningGame) }, enabled = canCheck, icon = Icons.Outlined.Check)
        TonalButton("Объясни задание", { dispatch(Action.GameHelp) }, icon = Icons.Outlined.HelpOutline)
    }
}

/**
 * Maps a scene asset key to a drawable id. Only the listed keys resolve; any other key, including
 * null, returns null, so callers must handle a missing image. Different keys can share an image,
 * such as "shop-books" and "scene-books".
 */
fun sceneForAsset(key: String?): Int? = when (key) {
    "scene-workshop" -> R.drawable.lumi_scene_workshop
    "scene-stationery" -> R.drawable.lumi_scene_stationery
    "scene-sports" -> R.drawable.lumi_scene_sports
    "scene-city" -> R.drawable.lumi_scene_city
    "scene-winter" -> R.drawable.lumi_scene_winter
    "scene-forest" -> R.drawable.lumi_scene_forest
    "scene-garden" -> R.drawable.lumi_scene_garden
    "scene-bakery" -> R.drawable.lumi_scene_bakery
    "scene-space" -> R.drawable.lumi_scene_space
    "scene-toys" -> R.drawable.lumi_scene_toys
    "scene-flowers" -> R.drawable.lumi_scene_flowers
    "scene-books" -> R.drawable.lumi_scene_books
    "scene-shop" -> R.drawable.lumi_scene_shop
    "scene-seaside" -> R.drawable.lumi_scene_seaside
    "shop-books" -> R.drawable.lumi_scene_books
    "shop-sports" -> R.drawable.lumi_scene_sports
    "scene-clock-wake" -> R.drawable.lumi_scene_clock_wake
    "scene-clock-room" -> R.drawable.lumi_scene_clock_room
    "scene-clock-breakfast" -> R.drawable.lumi_scene_clock_breakfast
    "scene-clock-read" -> R.drawable.lumi_scene_clock_read
    "scene-clock-play" -> R.drawable.lumi_scene_clock_play
    "scene-clock-plant" -> R.drawable.lumi_scene_clock_plant
    "scene-clock-dinner" -> R.drawable.lumi_scene_clock_dinner
    "scene-clock-draw" -> R.drawable.lumi_scene_clock_draw
    "scene-clock-bedtime" -> R.drawable.lumi_scene_clock_bedtime
    "scene-clock-sleep" -> R.drawable.lumi_scene_clock_sleep
    "hero-library" -> R.drawable.lumi_hero_library
    else -> null
}
/**
 * removePrefix strips "item-" only at the start, so "item-apple" and "apple" both resolve to the
 * apple drawable. Unlisted names return null.
 */
fun itemForAsset(key: String): Int? = when (key.removePrefix("item-")) {
    "apple" -> R.drawable.lumi_item_apple
    "bread" -> R.drawable.lumi_item_bread
    "book" -> R.drawable.lumi_item_book
    "gift" -> R.drawable.lumi_item_gift
    "carrot" -> R.drawable.lumi_item_carrot
    "pear" -> R.drawable.lumi_item_pear
    else -> null
}
