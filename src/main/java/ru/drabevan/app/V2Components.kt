/*
 * Builds shared Compose pieces for choosing a learning world and moving between the main tabs. One
 * fixed world list feeds both the scene image and the picker. The picker reads the selected world
 * id from the UI state, shows it on a button, and when a world is chosen in its bottom sheet it
 * dispatches a set-world action and closes. The navigation bar draws one tab per entry in a
 * private destination list, which also defines the set of tab screens. The bar reports taps
 * through a callback, so the screen change and world selection stay with the caller; these
 * composables only remember whether the sheet is open.
 */
package ru.drabevan.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Order matters: the first entry, id "all", is the fallback when the state's world id matches
 * none, and the sheet lists worlds in this order. Several worlds reuse one drawable, so switching
 * between garden and animals shows no new image.
 */
val LearningWorlds = listOf(
    LearningWorld("all", "Все миры", R.drawable.lumi_hero_library),
    LearningWorld("theme-home", "Дом", R.drawable.lumi_hero_library),
    LearningWorld("theme-city", "Город", R.drawable.lumi_scene_city),
    LearningWorld("theme-garden", "Сад", R.drawable.lumi_scene_garden),
    LearningWorld("theme-space", "Космос", R.drawable.lumi_scene_space),
    LearningWorld("theme-sea", "Море", R.drawable.lumi_scene_seaside),
    LearningWorld("theme-forest", "Лес", R.drawable.lumi_scene_forest),
    LearningWorld("theme-winter", "Зима", R.drawable.lumi_scene_winter),
    LearningWorld("theme-animals", "Животные", R.drawable.lumi_scene_garden),
    LearningWorld("theme-sports", "Спорт", R.drawable.lumi_scene_sports),
    LearningWorld("theme-workshop", "Мастерская", R.drawable.lumi_scene_workshop),
    LearningWorld("theme-books", "Книги", R.drawable.lumi_hero_library),
    LearningWorld("theme-travel", "Поездки", R.drawable.lumi_scene_seaside),
)

/**
 * Shows a world's drawable at full width in a 2:1 frame, cropped to fill. When the resource id
 * changes, the old and new images fade over 200 ms, or swap at once when reduced motion is on (a 0
 * ms tween).
 */
@Composable
fun LumiScene(image: Int, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
    ) {
        // Keyed on the resource id rather than the world, so moving to a world that shares the
        // same drawable runs no fade.
        Crossfade(
            targetState = image,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f),
            animationSpec = tween(if (LocalReducedMotion.current) 0 else 200),
            label = "learning world scene",
        ) { resource ->
            Image(
                painter = painterResource(resource),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// The games screens call the world list by this name.
@get:JvmName("learningWorldsList") val learningWorlds: List<LearningWorld> get() = LearningWorlds

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorldPicker(
    state: LumiUiState,
    dispatch: (Action) -> Unit,
) {
    // The open flag uses remember, not rememberSaveable, so the sheet comes back closed after a
    // configuration change or when the picker leaves and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // An unknown or missing world id falls back to the first entry, so the button still has a
    // title; for example, an id not in the list shows "Все миры".
    val current = LearningWorlds.firstOrNull { it.id == state.worldId } ?: LearningWorlds.first()
    OutlinedButton(
        onClick = { expanded = true },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
    ) {
        // weight(1f) takes the spare width and pushes the arrow icon to the far end of the button.
        Text(
            "Мир: ${current.title}",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Start,
        )
        Icon(Icons.Outlined.ExpandMore, contentDescription = null)
    }
    if (expanded) {
        // Dismissing by swipe or by tapping outside only closes the sheet and dispatches nothing.
        ModalBottomSheet(onDismissRequest = { expanded = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Heading("Выбери мир", "Тема для историй и новых заданий")
                // Each tap dispatches SetWorld and closes the sheet, even for the world already
                // current. The check mark and the selected semantics follow current, so they move
                // only after the state holds the new id.
                LearningWorlds.forEach { world ->
                    TextButton(
                        onClick = {
                            dispatch(Action.SetWorld(world.id))
                            expanded = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp)
                            .semantics { selected = world.id == current.id },
                    ) {
                        Text(world.title, modifier = Modifier.weight(1f), textAlign = TextAlign.Start)
                        if (world.id == current.id) Icon(Icons.Outlined.Check, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * accessibleTitle defaults to the short title and is what screen readers announce for the tab;
 * only the math and rewards entries give a longer name.
 */
private data class Destination(
    val screen: Screen,
    val title: String,
    val icon: ImageVector,
    val accessibleTitle: String = title,
)

/**
 * List order is the left-to-right tab order, and the screens listed here are exactly the ones in
 * mainScreens.
 */
private val destinations = listOf(
    Destination(Screen.HOME, "Главная", Icons.Outlined.Home),
    Destination(Screen.MY_STORIES, "Истории", Icons.AutoMirrored.Outlined.MenuBook),
    Destination(Screen.MATH, "Счёт", Icons.Outlined.Calculate, "Математика"),
    Destination(Screen.GAMES, "Игры", Icons.Outlined.Extension),
    Destination(Screen.REWARDS, "Призы", Icons.Outlined.Redeem, "Награды"),
)

/** The tab screens: navigating to one replaces the whole back stack. */
internal val mainScreens: Set<Screen> = destinations.map { it.screen }.toSet()

/**
 * Draws the tabs in equal-width slots. It changes no screen itself: it calls onNavigate on a tap,
 * and current alone decides which tab is marked.
 */
@Composable
fun LumiNavigationBar(
    current: Screen,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With very large fonts the tabs drop their labels and only the current title is shown below them.
    val showTextLabels = LocalDensity.current.fontScale <= 1.35f
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("lumi-five-tabs"),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 2.dp,
    ) {
        // navigationBarsPadding keeps the tabs above the system bar. Vertical padding shrinks from
        // 6 dp to 4 dp when labels are hidden, to make room for the caption row.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 4.dp, vertical = if (showTextLabels) 6.dp else 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row {
                destinations.forEach { destination ->
                    NavigationChoice(
                        destination,
                        current,
                        onNavigate,
                        Modifier.weight(1f),
                        showTextLabels,
                    )
                }
            }
            // Caption used in place of the hidden labels: the current tab's short title, or empty
            // text when current is not a tab screen. For example, at font scale 1.5 on MATH it
            // reads "Счёт".
            if (!showTextLabels) {
                Text(
                    text = if (current == Screen.REWARDS) "Призы" else destinations.firstOrNull { it.screen == current }?.title.orEmpty(),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = pine,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun NavigationChoice(
    destination: Destination,
    current: Screen,
    onNavigate: (Screen) -> Unit,
    modifier: Modifier,
    showTextLabels: Boolean,
) {
    // This one flag drives the lavender pill behind the icon, the icon and label tint, and the
    // selected state read by accessibility services.
    val selected = current == destination.screen
    // A tap on the tab that is already selected still calls onNavigate; what happens then is up to
    // the caller.
    TextButton(
        onClick = { onNavigate(destination.screen) },
        modifier = modifier
            .heightIn(min = 64.dp)
            .semantics {
                // this.selected is the semantics property, while the bare name on the right is the
                // local Boolean computed above.
                this.selected = selected
                role = Role.Tab
                // Screen readers hear accessibleTitle even when the visible label is shortened or
                // hidden, for example "Математика" for the "Счёт" tab.
                contentDescription = destination.accessibleTitle
            },
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = if (selected) lavender else MaterialTheme.colorScheme.surface,
            ) {
                Icon(
                    destination.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 3.dp)
                        .size(23.dp),
                    tint = if (selected) pine else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Labels are dropped once fontScale exceeds 1.35, the same threshold that makes the
            // bar show its single caption underneath.
            if (showTextLabels) {
                Text(
                    destination.title,
                    color = if (selected) pine else MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
