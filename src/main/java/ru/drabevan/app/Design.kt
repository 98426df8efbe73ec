/*
 * Builds the app's visual layer: color palette, fonts, the Material theme, layout containers,
 * buttons, the coin display and a few small animations. Reduced motion runs through most of it:
 * systemReducedMotion reads the system animator duration scale and keeps it current, and
 * cardEntrance, pressFeedback, LessonProgress, CoinPill and Feedback read LocalReducedMotion to
 * skip animation or make it instant. LocalReducedMotion defaults to false, so the system value
 * only reaches those helpers where it is provided. SuccessSparkle takes the flag as a parameter
 * instead. Heading, Panel and the buttons read MaterialTheme, so they get the intended look only
 * inside LumiTheme.
 */
package ru.drabevan.app

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.drabevan.model.Coins

// Палитра приложения.
val Pine: Color = Color(0xFF4653B6)
/**
 * Used as the Feedback background and as secondaryContainer in LumiTheme.
 */
val Mint: Color = Color(0xFFE3F3EF)
/**
 * Color of the SuccessSparkle stars.
 */
val Gold: Color = Color(0xFFE8B650)
/**
 * Theme background.
 */
val Cream: Color = Color(0xFFF6F8FC)
/**
 * Main text color, used as onBackground, onSurface and the on-container roles in LumiTheme.
 */
val Ink: Color = Color(0xFF26344A)
/**
 * Theme primaryContainer.
 */
val Lavender: Color = Color(0xFFE9ECFF)
val Sky: Color = Color(0xFFEAF2FC)
val Peach: Color = Color(0xFFFBEEED)
/**
 * Theme secondary color.
 */
val MintInk: Color = Color(0xFF27766A)

/**
 * Static local: when the provided value changes, the whole subtree below the provider recomposes
 * instead of only the readers. The default false means animations run wherever no provider sets
 * it.
 */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * Returns true only when the animator duration scale is exactly 0. A scale of 0.5 still counts as
 * animated. If the setting is missing, the default 1 gives false.
 */
@Composable
fun systemReducedMotion(): Boolean {
    val ctx = LocalContext.current
    // Анимации считаются выключенными, когда системный масштаб длительности равен нулю.
    fun read(): Boolean =
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    // Keyed on the context, so a new context re-reads the setting. The observer writes into this
    // state, and that recomposes the caller with the new value.
    val reduced = remember(ctx) { mutableStateOf(read()) }
    DisposableEffect(ctx) {
        // Handler on the main looper, so onChange and the state write run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Re-reads the setting rather than using the notification's arguments, so
                // selfChange is ignored.
                reduced.value = read()
            }
        }
        // notifyForDescendants is false, so only changes to this exact settings URI are reported.
        ctx.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer,
        )
        // Unregisters when the caller leaves composition or the context changes, so the observer
        // does not outlive the composition or keep the old context.
        onDispose { ctx.contentResolver.unregisterContentObserver(observer) }
    }
    return reduced.value
}

/**
 * Появление карточки: задержка по порядковому номеру (40 мс на ступень,
 * не больше 120 мс), затем 200 мс проявления со сдвигом снизу на 8 dp.
 * При reduced motion карточка показывается сразу.
 */
@Composable
fun Modifier.cardEntrance(order: Int = 0): Modifier {
    // Read during composition. A later change restarts the LaunchedEffect below.
    val reduced = LocalReducedMotion.current
    // Remembered without keys, so the start value depends only on the flag at first composition.
    // Later flips are handled by the effect.
    val alpha = remember { Animatable(if (reduced) 1f else 0f) }
    // Restarts whenever reduced flips. Turning it on mid-animation cancels the running delay or
    // animation and snaps the card to fully visible.
    LaunchedEffect(reduced) {
        if (reduced) {
            alpha.snapTo(1f)
        } else {
            // Examples: order 0 gives no wait, order 2 gives 80 ms, and order 4 gives 160 ms,
            // which is capped to 120 ms. A negative order gives a negative value, and delay then
            // returns at once.
            delay((order * 40).coerceAtMost(120).toLong())
            alpha.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
        }
    }
    // The layer block reads alpha.value when the layer updates, so animation frames change the
    // layer without recomposing. At alpha 0 the card sits 8 dp low, at 0.5 it sits 4 dp low, and
    // at 1 it is in place.
    return graphicsLayer {
        this.alpha = alpha.value
        translationY = (1f - alpha.value) * 8.dp.toPx()
    }
}

/**
 * Отклик на нажатие: элемент на миг сжимается до 98 % за 100 мс.
 * При reduced motion масштаб не меняется.
 */
@Composable
fun Modifier.pressFeedback(source: MutableInteractionSource): Modifier {
    // Only sees presses if the same source is also passed as the button's interactionSource, as
    // the buttons below do.
    val pressed by source.collectIsPressedAsState()
    val reduced = LocalReducedMotion.current
    // Under reduced motion the target stays 1 and the duration is 0, so the scale never moves.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.98f else 1f,
        animationSpec = tween(if (reduced) 0 else 100),
        label = "touch response",
    )
    // The layer scales about its center and layout size is unchanged, so neighboring elements do
    // not shift while pressed.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * Полоска прогресса урока. Значение ограничивается диапазоном 0..1
 * и плавно догоняет его за 250 мс (без анимации при reduced motion).
 */
@Composable
fun LessonProgress(progress: Float, modifier: Modifier = Modifier) {
    // Read on each recomposition to pick an instant or a 250 ms transition.
    val reduced = LocalReducedMotion.current
    // For example, 1.3 is clamped to 1 and -0.2 to 0 before animating.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(if (reduced) 0 else 250),
        label = "lesson progress",
    )
    // The lambda form lets the indicator read the animated value when it draws.
    LinearProgressIndicator(
        progress = { animated },
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp),
        color = Pine,
        trackColor = Color(0xFFE9EDF6),
    )
}

// Гарнитура заголовков: Nunito Variable с явно заданной осью веса.
@OptIn(ExperimentalTextApi::class)
private val HeadingFont = FontFamily(
    Font(R.font.nunito_variable, FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.nunito_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.nunito_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.nunito_variable, FontWeight.ExtraBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

// Гарнитура цифр: Rubik Variable с явно заданной осью веса.
@OptIn(ExperimentalTextApi::class)
val NumberFont = FontFamily(
    Font(R.font.rubik_variable, FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.rubik_variable, FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.rubik_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.rubik_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

// Основной текст набирается той же гарнитурой, что и заголовки.
val ReadingFont = HeadingFont

// The screens call the tokens above by lower-case names; the JVM names keep both getters apart.
@get:JvmName("pineToken") val pine: Color get() = Pine
@get:JvmName("mintToken") val mint: Color get() = Mint
@get:JvmName("lavenderToken") val lavender: Color get() = Lavender
@get:JvmName("skyToken") val sky: Color get() = Sky
@get:JvmName("mintInkToken") val mintInk: Color get() = MintInk
@get:JvmName("inkToken") val ink: Color get() = Ink
@get:JvmName("numberFontToken") val numberFont: FontFamily get() = NumberFont

/**
 * Always applies the light scheme built here, whatever the system dark mode setting. Color roles
 * not listed keep the lightColorScheme defaults.
 */
@Composable
fun LumiTheme(content: @Composable () -> Unit) {
    val colors = lightColorScheme(
        primary = Pine,
        onPrimary = Color.White,
        primaryContainer = Lavender,
        onPrimaryContainer = Pine,
        secondary = MintInk,
        secondaryContainer = Mint,
        onSecondaryContainer = Ink,
        tertiary = Color(0xFF785813),
        tertiaryContainer = Color(0xFFFFF2CE),
        onTertiaryContainer = Ink,
        background = Cream,
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        onSurfaceVariant = Color(0xFF647086),
        outline = Color(0xFF7B859E),
        outlineVariant = Color(0xFFDCE2EF),
    )
    // copy replaces only the listed styles' fields, so sizes and spacing not set here keep
    // Material defaults. Body text uses ReadingFont, the same family as headings, so body and
    // heading styles differ only in weight, size and line height.
    val base = Typography()
    val typography = base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = HeadingFont, fontWeight = FontWeight.ExtraBold),
        displayMedium = base.displayMedium.copy(fontFamily = HeadingFont, fontWeight = FontWeight.ExtraBold),
        displaySmall = base.displaySmall.copy(fontFamily = HeadingFont, fontWeight = FontWeight.ExtraBold),
        headlineLarge = base.headlineLarge.copy(fontFamily = HeadingFont, fontWeight = FontWeight.ExtraBold),
        headlineMedium = base.headlineMedium.copy(fontFamily = HeadingFont, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, lineHeight = 34.sp),
        headlineSmall = base.headlineSmall.copy(fontFamily = HeadingFont, fontWeight = FontWeight.Bold),
        titleLarge = base.titleLarge.copy(fontFamily = HeadingFont, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontFamily = HeadingFont, fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 23.sp),
        titleSmall = base.titleSmall.copy(fontFamily = HeadingFont, fontWeight = FontWeight.Bold),
        bodyLarge = base.bodyLarge.copy(fontFamily = ReadingFont, lineHeight = 25.sp),
        bodyMedium = base.bodyMedium.copy(fontFamily = ReadingFont, lineHeight = 22.sp),
        bodySmall = base.bodySmall.copy(fontFamily = ReadingFont, lineHeight = 18.sp),
        labelLarge = base.labelLarge.copy(fontFamily = HeadingFont, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
        labelMedium = base.labelMedium.copy(fontFamily = ReadingFont, fontWeight = FontWeight.Medium),
        labelSmall = base.labelSmall.copy(fontFamily = ReadingFont),
    )
    // Shape slots not listed, such as small, keep the Material defaults.
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = typography,
        content = content,
    )
}

/**
 * The outer Box fills the screen and scrolls. TopCenter centers the capped column on wide screens.
 * The scroll gives the content unbounded height, so children are laid out at their natural height.
 */
@Composable
fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Box(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn before fillMaxWidth makes the column as wide as the screen up to 720 dp. The
        // padding is inside that width, so content gets at most 680 dp.
        Column(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * An empty subtitle is the signal for no subtitle line.
 */
@Composable
fun Heading(title: String, subtitle: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // Marked as a heading, so accessibility services can navigate between screen titles.
        Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
        if (subtitle.isNotEmpty()) {
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Outline and shadow apply only when color equals Color.White exactly. Inside LumiTheme the
 * default surface is white, so default panels get them, while tinted panels such as Mint stay
 * flat.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Белая панель получает тонкий контур и лёгкую тень.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = color,
        border = if (color == Color.White) BorderStroke(1.dp, Color(0xFFEDF0F7)) else null,
        shadowElevation = if (color == Color.White) 1.dp else 0.dp,
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The remembered source is shared between Button and pressFeedback. That sharing is what links the
 * button's press state to the shrink effect.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) {
    val source = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .pressFeedback(source),
        enabled = enabled,
        shape = CircleShape,
        interactionSource = source,
    ) {
        ButtonLabel(text, icon)
    }
}

/**
 * Same wiring as PrimaryButton, with an outlined style and a 50 dp minimum height.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) {
    val source = remember { MutableInteractionSource() }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .pressFeedback(source),
        enabled = enabled,
        shape = CircleShape,
        interactionSource = source,
    ) {
        ButtonLabel(text, icon)
    }
}

/**
 * Тональная кнопка второстепенного действия, без отклика на нажатие масштабом.
 */
@Composable
fun TonalButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector? = null) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
        enabled = enabled,
        shape = CircleShape,
    ) {
        ButtonLabel(text, icon)
    }
}

/**
 * The icon has no description because the text already labels the button.
 */
@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Drawn at 22 dp, before the text.
        if (icon != null) Icon(icon, null, Modifier.size(22.dp))
        // Длинная подпись переносится, не вытесняя иконку.
        Text(
            text,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The button shows only an icon, so label becomes the content description read by accessibility
 * services. The icon itself passes null to avoid being read twice.
 */
@Composable
fun CircularControl(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    FilledTonalIconButton(
        onClick = onClick,
        modifier = modifier
            .size(56.dp)
            .semantics { contentDescription = label },
        enabled = enabled,
        shape = CircleShape,
    ) {
        Icon(icon, null, Modifier.size(26.dp))
    }
}

/**
 * The 20 dp size is only the default. Passing any modifier replaces it, so callers that pass one
 * should set a size themselves.
 */
@Composable
fun LumiCoinIcon(modifier: Modifier = Modifier.size(20.dp)) {
    Image(
        painter = painterResource(R.drawable.lumi_coin),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/**
 * When the balance changes, the new number fades in over 150 ms while the old one fades out over
 * 100 ms. Under reduced motion the text is swapped without a transition.
 */
@Composable
fun CoinPill(balance: Long) {
    Surface(
        shape = RoundedCornerShape(30.dp),
        color = Color(0xFFFFF2CE),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LumiCoinIcon()
            if (LocalReducedMotion.current) {
                Text(Coins.format(balance), fontWeight = FontWeight.Medium, fontFamily = NumberFont)
            } else {
                // Keyed on balance, so recomposing with the same value plays no transition.
                AnimatedContent(
                    targetState = balance,
                    transitionSpec = { fadeIn(tween(150)) togetherWith fadeOut(tween(100)) },
                    label = "coin balance",
                ) { shown ->
                    Text(Coins.format(shown), fontWeight = FontWeight.Medium, fontFamily = NumberFont)
                }
            }
        }
    }
}

/**
 * Fills the available space, and centers the spinner with the text 20 dp below it.
 */
@Composable
fun LoadingContent(text: String) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
        Spacer(Modifier.height(20.dp))
        Text(text)
    }
}

/**
 * An empty string hides the message and any other text shows it. Switching between two non-empty
 * texts updates the content without a transition.
 */
@Composable
fun Feedback(text: String) {
    val reduced = LocalReducedMotion.current
    // Under reduced motion, appearing and disappearing happen instantly.
    AnimatedVisibility(
        visible = text.isNotEmpty(),
        enter = if (reduced) EnterTransition.None else fadeIn() + expandVertically(),
        exit = if (reduced) ExitTransition.None else fadeOut() + shrinkVertically(),
    ) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            color = Mint,
        ) {
            Text(text, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Decorative image, so it has no content description.
 */
@Composable
fun RobotIllustration(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.lumi_mascot_lumi),
        contentDescription = null,
        modifier = modifier,
    )
}

/**
 * Plays a 600 ms burst of three gold stars when trigger grows. The Canvas fills its parent, so the
 * parent decides the area the sparkle covers.
 */
@Composable
fun SuccessSparkle(trigger: Int, reduced: Boolean) {
    // Not saved, so after recreation nothing is shown until the next increase.
    val visible = remember { mutableStateOf(false) }
    // rememberSaveable: после пересоздания экрана уже виденный trigger
    // не запускает блеск повторно; вспышка только при росте значения.
    val lastSeen = rememberSaveable { mutableIntStateOf(trigger) }
    val progress = remember { Animatable(0f) }
    // A new trigger during a burst cancels it. The restarted effect hides the stars first and then
    // replays from progress 0.
    LaunchedEffect(trigger, reduced) {
        visible.value = false
        // Example: lastSeen 3 and trigger 4 play the burst. A drop from 4 to 2 does not play, but
        // stores 2, so a later 3 plays.
        val rose = trigger > lastSeen.intValue
        // Stored even under reduced motion, so turning reduced off later does not replay an old
        // burst.
        lastSeen.intValue = trigger
        if (!rose || reduced) return@LaunchedEffect
        visible.value = true
        progress.snapTo(0f)
        progress.animateTo(1f, tween(600))
        visible.value = false
    }
    if (visible.value) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val t = progress.value
            val center = Offset(size.width / 2, size.height * 0.32f)
            // The fan is 60 degrees, so sparks 0, 1 and 2 sit at -150, -90 and -30 degrees. Canvas
            // y grows downward, so these point up-left, straight up and up-right.
            val fan = Math.PI / 3
            repeat(3) { spark ->
                val angle = -Math.PI / 2 + (spark - 1) * fan
                // The distance grows from 24 dp at t = 0 to 79 dp at t = 1. density converts dp to
                // pixels.
                val dist = (24 + 55 * t) * density
                val o = Offset(center.x + (kotlin.math.cos(angle) * dist).toFloat(), center.y + (kotlin.math.sin(angle) * dist).toFloat())
                val path = Path()
                // The outer radius shrinks from 8 dp to 0 while the alpha fades from 1 to 0.
                val full = 8 * density * (1 - t)
                repeat(10) { i ->
                    val a = -Math.PI / 2 + i * Math.PI / 5
                    val r = if (i % 2 == 0) full else full * 0.45f
                    val px = o.x + (kotlin.math.cos(a) * r).toFloat()
                    val py = o.y + (kotlin.math.sin(a) * r).toFloat()
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
                drawPath(path, Gold, alpha = 1 - t)
            }
        }
    }
}
