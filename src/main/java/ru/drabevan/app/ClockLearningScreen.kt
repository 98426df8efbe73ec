/*
 * Renders a clock-learning task: a room scene with an analog clock, plus a question panel whose
 * controls depend on the clock mode. Every change the user makes leaves through dispatch as
 * Action.SetClockTime or Action.UpdateGameProof. The screen then redraws from the new LumiUiState
 * instead of keeping its own copy of the time; only the zoom choice and the typed answer drafts
 * live locally. ClockLearningScreen picks the minutes to show and chooses a layout; ClockWallRoom
 * positions the scene and clock from clockRoomLayout geometry; AnalogLearningClock draws the dial
 * and turns drags into minute-of-day values. Minutes count from midnight and are wrapped with mod
 * 1_440.
 */
package ru.drabevan.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets

import ru.drabevan.model.ClockCompletionProof
import ru.drabevan.model.ClockDefinition
import ru.drabevan.model.ClockMode
import ru.drabevan.model.ClockSceneSchedule
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.narration

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * mod never returns a negative result, so -5 becomes 1435 and prints "23:55", and 1500 becomes 60
 * and prints "01:00". Because 60 divides 1440, minutes.mod(60) already matches the minute of the
 * wrapped value.
 */
private fun clockText(minutes: Int): String =
    "%02d:%02d".format(minutes.mod(1_440) / 60, minutes.mod(60))

/**
 * Chooses between a side-by-side and a stacked layout from the available size, and feeds both the
 * clock and the question column from the same derived values.
 */
@Composable
fun ClockLearningScreen(
    task: TaskDefinition,
    clock: ClockDefinition,
    state: LumiUiState,
    dispatch: (Action) -> Unit,
) {
    // When the stored proof is missing or of another type, a fresh empty proof is used for
    // display. Nothing is dispatched until the user acts, and the first edit then sends this fresh
    // proof with the change applied.
    val proof = state.game.learning.proof as? ClockCompletionProof
        ?: ClockCompletionProof(
            taskId = task.id,
            validatorVersion = task.validatorVersion,
        )
    val done = gameCompleted(state)
    // In SET the time follows game state. In ORDER_DAY it shows the most recently ordered id that
    // still matches an event, scanning from the end, and otherwise falls back to the first event
    // and then to clock.minutesOfDay. Other modes show the fixed task time. Example: ordered [a,
    // x], where x matches no event, shows a's time.
    val displayedMinutes = when (clock.mode) {
        ClockMode.SET -> state.game.clockMinutesOfDay
        ClockMode.ORDER_DAY -> proof.orderedEventIds.asReversed()
            .firstNotNullOfOrNull { id -> clock.events.firstOrNull { it.id == id }?.minutesOfDay }
            ?: clock.events.firstOrNull()?.minutesOfDay
            ?: clock.minutesOfDay
        else -> clock.minutesOfDay
    }
    // The scene and period label are looked up from the wrapped minute, so values outside 0..1439
    // still map to a valid moment of the day.
    val activity = ClockSceneSchedule.at(displayedMinutes.mod(1_440))
    val mascot = task.presentation.mascotName ?: "Луми"
    // The keyboard counts as open whenever it adds a nonzero bottom inset.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // null means the user has not toggled zoom for this task. The value is saved across recreation
    // and reset when task.id changes. Until the user toggles, zoom defaults to on when the font
    // scale exceeds 1.35.
    var zoomChoice by rememberSaveable(task.id) { mutableStateOf<Boolean?>(null) }
    // While the keyboard is open the clock is always zoomed in.
    val zoom = imeVisible || (zoomChoice ?: (LocalDensity.current.fontScale > 1.35f))

    // Takes a modifier so the same question content fits either the fixed 320 dp side column or
    // the remaining height under the clock.
    val questions: @Composable (Modifier) -> Unit = { modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Heading(
                task.presentation.narration(
                    task.presentation.title.ifBlank { "Комната с часами" },
                ),
                task.presentation.narration(
                    task.presentation.instruction.ifBlank {
                        // The generated instruction is used only when the task's own instruction
                        // is blank.
                        when (clock.mode) {
                            ClockMode.SET -> "Поставь на часах ${clockText(clock.minutesOfDay)}"
                            ClockMode.READ -> "Посмотри на стрелки. Который час?"
                            ClockMode.DURATION -> "Какое время будет через ${clock.durationMinutes} минут?"
                            ClockMode.ORDER_DAY -> "Расставь события по времени"
                        }
                    },
                ),
            )
            // Only the first "Луми" in the activity label is replaced with the mascot name.
            Text(
                "${activity.periodLabel} · ${activity.label.replaceFirst("Луми", mascot)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The toggle is hidden while the keyboard is open, because zoom is forced on then.
            if (!imeVisible) {
                // Stores the opposite of the effective zoom, so the first tap overrides the
                // font-scale default instead of flipping a null.
                TextButton({ zoomChoice = !zoom }) {
                    Text(if (zoom) "Показать всю комнату" else "Приблизить часы")
                }
            }

            if (clock.mode == ClockMode.ORDER_DAY) {
                val ordered = proof.orderedEventIds
                Panel {
                    Text("Порядок событий", style = MaterialTheme.typography.titleLarge)

                    // Numbering follows the position in the stored id list, and ids that match no
                    // event are skipped without renumbering.
                    ordered.forEachIndexed { index, id ->
                        clock.events.firstOrNull { it.id == id }?.let { event ->
                            Text("${index + 1}. ${task.presentation.narration(event.label)} · ${clockText(event.minutesOfDay)}")
                        }
                    }

                    // Only events not yet placed are offered. Tapping one appends its id, and that
                    // event then leaves this list, so these buttons add each id at most once.
                    clock.events.filterNot { it.id in ordered }.forEach { event ->
                        SecondaryButton(
                            "${task.presentation.narration(event.label)} · ${clockText(event.minutesOfDay)}",
                            { dispatch(Action.UpdateGameProof(proof.copy(orderedEventIds = ordered + event.id))) },
                            enabled = !done,
                        )
                    }

                    // Undo removes only the last placed event, and the button appears only when
                    // something has been placed.
                    if (ordered.isNotEmpty()) {
                        SecondaryButton(
                            "Убрать последний шаг",
                            { dispatch(Action.UpdateGameProof(proof.copy(orderedEventIds = ordered.dropLast(1)))) },
                            enabled = !done,
                        )
                    }
                }
            } else if (clock.mode == ClockMode.SET) {
                Text(
                    "На часах сейчас ${clockText(displayedMinutes)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = numberFont,
                )
                Text(
                    "Передвинь стрелки или используй кнопки",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Passes the displayed time, so each button steps from what the user currently
                // sees.
                ClockAdjustmentButtons(displayedMinutes, !done, dispatch)
                Text("Время суток", style = MaterialTheme.typography.titleSmall)

                // Two rows of two chips. A tap keeps the minute and replaces the hour: 14:35 with
                // "Утро" gives 6 * 60 + 35 = 395, which is 06:35. A chip is highlighted only when
                // ClockSceneSchedule's period label equals its text exactly.
                listOf("Утро" to 6, "День" to 12, "Вечер" to 18, "Ночь" to 0)
                    .chunked(2)
                    .forEach { row ->
                        Row(Modifier, Arrangement.spacedBy(8.dp)) {
                            row.forEach { (label, hour) ->
                                FilterChip(
                                    selected = activity.periodLabel == label,
                                    onClick = {
                                        dispatch(
                                            Action.SetClockTime(hour * 60 + displayedMinutes.mod(60)),
                                        )
                                    },
                                    label = { Text(label) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !done,
                                )
                            }
                        }
                    }
            } else {
                // READ and DURATION both take a typed hour and minute. Each parsed edit replaces
                // the whole proof.
                ClockAnswerFields(task.id, proof, done) {
                    dispatch(Action.UpdateGameProof(it))
                }

                // Only DURATION asks whether the answer falls on the same day (offset 0) or the
                // next day (offset 1).
                if (clock.mode == ClockMode.DURATION) {
                    FilterChip(proof.dayOffset == 0, { dispatch(Action.UpdateGameProof(proof.copy(dayOffset = 0))) }, label = { Text("В тот же день") }, enabled = !done)
                    FilterChip(proof.dayOffset == 1, { dispatch(Action.UpdateGameProof(proof.copy(dayOffset = 1))) }, label = { Text("На следующий день") }, enabled = !done)
                }
            }

            // The footer is the last item in the scrolling column, so on small screens it scrolls
            // into view with the questions.
            GameFooter(state, dispatch)
        }
    }

    // imePadding shrinks the constraints while the keyboard is open, so every size below is
    // measured in the space left above it.
    BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
        // Example: a 400 x 800 dp area with no keyboard gives min(266.7, 352) = 266.7 dp. With the
        // keyboard open, the 38% height share lets the clock shrink further.
        val clockHeight = minOf(maxWidth / 1.5f, maxHeight * if (imeVisible) .38f else .44f)
        // Hands can be dragged only in SET mode and only before the game is completed; other modes
        // show a static clock.
        val interactiveClock = clock.mode == ClockMode.SET && !done

        // Wide, short areas such as phones in landscape put the clock beside a fixed 320 dp
        // question column. Every other shape stacks the two vertically.
        if (maxWidth >= 650.dp && maxHeight < 600.dp) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                ClockWallRoom(
                    displayedMinutes,
                    interactiveClock,
                    zoom,
                    { dispatch(Action.SetClockTime(it)) },
                    Modifier.weight(1f).fillMaxHeight().padding(12.dp),
                    mascot,
                )
                questions(Modifier.width(320.dp).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                ClockWallRoom(
                    displayedMinutes,
                    interactiveClock,
                    zoom,
                    { dispatch(Action.SetClockTime(it)) },
                    Modifier.fillMaxWidth().height(clockHeight).padding(horizontal = 12.dp, vertical = 6.dp),
                    mascot,
                )
                // In the stacked layout the questions take whatever height the clock leaves and
                // scroll inside it.
                questions(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

/**
 * Builds three rows of minus/plus buttons, stepping by an hour, five minutes and one minute.
 * Results wrap across midnight: 00:03 minus 5 is -2, and -2 mod 1440 is 1438, shown as 23:58.
 */
@Composable
private fun ClockAdjustmentButtons(
    minutes: Int,
    enabled: Boolean,
    dispatch: (Action) -> Unit,
) {
    listOf(60 to "час", 5 to "минут", 1 to "минута").forEach { (step, label) ->
        Row(Modifier, Arrangement.spacedBy(8.dp)) {
            // The hour row steps 60 minutes but is labelled with 1.
            val amount = if (step == 60) 1 else step
            SecondaryButton("−$amount $label", { dispatch(Action.SetClockTime((minutes - step).mod(1_440))) }, Modifier.weight(1f), enabled)
            SecondaryButton("+$amount $label", { dispatch(Action.SetClockTime((minutes + step).mod(1_440))) }, Modifier.weight(1f), enabled)
        }
    }
}

/**
 * Keeps the typed text as local drafts, keyed by task id and seeded from the proof only when first
 * created. Later proof changes do not overwrite what the user has typed.
 */
@Composable
private fun ClockAnswerFields(
    id: String,
    proof: ClockCompletionProof,
    completed: Boolean,
    update: (ClockCompletionProof) -> Unit,
) {
    var hour by rememberSaveable(id) {
        mutableStateOf(proof.hour?.toString().orEmpty())
    }
    var minute by rememberSaveable(id) {
        mutableStateOf(proof.minute?.toString().orEmpty())
    }
    val answerStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = numberFont)

    Row(Modifier, Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            hour,
            { value ->
                hour = value.filter(Char::isDigit).take(2)
                // Non-digits are stripped and at most two characters are kept, so "7a5" becomes
                // "75". Both drafts are parsed on every edit, so editing one field keeps the
                // other's value. An empty or out-of-range value becomes null: hour 24 and minute
                // 75 are both sent as null.
                update(proof.copy(hour = hour.toIntOrNull()?.takeIf { it in 0..23 }, minute = minute.toIntOrNull()?.takeIf { it in 0..59 }))
            },
            Modifier.weight(1f),
            enabled = !completed,
            textStyle = answerStyle,
            label = { Text("Часы") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        OutlinedTextField(
            minute,
            { value ->
                minute = value.filter(Char::isDigit).take(2)
                // The same parse as the hour field, so the proof always reflects both drafts
                // together.
                update(proof.copy(hour = hour.toIntOrNull()?.takeIf { it in 0..23 }, minute = minute.toIntOrNull()?.takeIf { it in 0..59 }))
            },
            Modifier.weight(1f),
            enabled = !completed,
            textStyle = answerStyle,
            label = { Text("Минуты") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
}

/**
 * Shows the scene for the given minute and places the clock over it using clockRoomLayout. When
 * sceneForAsset has no match, the "scene-clock-sleep" key uses the night drawable and every other
 * key uses the day drawable.
 */
@Composable
fun ClockWallRoom(
    minutes: Int,
    interactive: Boolean,
    zoom: Boolean,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    mascotName: String = "Луми",
) {
    val activity = ClockSceneSchedule.at(minutes.mod(1_440))
    val scene = sceneForAsset(activity.sceneKey)
        ?: when (activity.sceneKey) {
            "scene-clock-sleep" -> R.drawable.lumi_scene_clock_night
            else -> R.drawable.lumi_scene_clock_day
        }

    // The clip trims the image and clock wherever zoomed geometry pushes them past the box edges.
    BoxWithConstraints(modifier.clip(MaterialTheme.shapes.large).testTag("clock-wall-room")) {
        // Geometry values are plain numbers converted to dp below. Unbounded wrapContentSize with
        // requiredSize lets each child keep its computed size even when that exceeds the box.
        val geometry = clockRoomLayout(maxWidth.value, maxHeight.value, zoom)
        Image(
            painterResource(scene),
            activity.label.replaceFirst("Луми", mascotName),
            Modifier
                .offset(geometry.imageLeft.dp, geometry.imageTop.dp)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(geometry.imageWidth.dp, geometry.imageHeight.dp),
            contentScale = ContentScale.Fit,
        )
        AnalogLearningClock(
            minutesOfDay = minutes,
            interactive = interactive,
            onChange = onChange,
            modifier = Modifier
                .offset(geometry.clockLeft.dp, geometry.clockTop.dp)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(geometry.clockDiameter.dp)
                .shadow(4.dp, CircleShape)
                .background(Color(0xFFE7EBF3), CircleShape),
        )
    }
}

/**
 * Draws the dial, hands and numerals, and when interactive converts drags into a new minute of the
 * day, which it passes to onChange.
 */
@Composable
fun AnalogLearningClock(
    minutesOfDay: Int,
    interactive: Boolean,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // pointerInput is keyed only on interactive, so its coroutine outlives recompositions. Reading
    // the minutes and the callback through rememberUpdatedState gives each drag event the latest
    // values without restarting the gesture.
    val currentMinutes by rememberUpdatedState(minutesOfDay.mod(1_440))

    val updateCallback by rememberUpdatedState(onChange)
    val gestureModifier = if (interactive) {
        Modifier.pointerInput(interactive) {
            // Set once at drag start and kept for the rest of that drag, so the chosen hand does
            // not switch mid-gesture.
            var hourHand = false
            // Each drag position becomes a fraction of a turn measured clockwise from twelve.
            // atan2 plus π/2 gives a value in (-0.25, 0.75] turns, and (x + 1) % 1 maps that to
            // [0, 1). Example: a point straight left of centre gives (π + π/2) / 2π = 0.75, which
            // is 45 minutes.
            detectDragGestures(
                // The drag moves whichever hand tip is closer to where it started.
                onDragStart = { start ->
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val length = size.width * 0.46
                    val minuteAngle = (currentMinutes % 60) * 2 * PI / 60 - PI / 2
                    val hourAngle = (currentMinutes % 720) * 2 * PI / 720 - PI / 2
                    val minuteTip = center + Offset(
                        (cos(minuteAngle) * length * 0.61).toFloat(),
                        (sin(minuteAngle) * length * 0.61).toFloat(),
                    )
                    val hourTip = center + Offset(
                        (cos(hourAngle) * length * 0.43).toFloat(),
                        (sin(hourAngle) * length * 0.43).toFloat(),
                    )
                    hourHand = (start - hourTip).getDistance() < (start - minuteTip).getDistance()
                },
                onDrag = { change, _ ->
                    change.consume()
                    val angle = (
                        atan2(
                            change.position.y - size.height / 2f,
                            change.position.x - size.width / 2f,
                        ) + PI / 2
                        ) / (2 * PI)
                    val normalized = (angle + 1f) % 1f
                    val nextMinutes = if (hourHand) {
                        // Keeps the current half of the day: 14:20 (860 minutes) gives 860 / 720 =
                        // 1, so 12 hours. Dragging to 0.25 of a turn picks hour 3, giving 15:20.
                        // The hour hand snaps to whole hours and never crosses into the other half
                        // of the day.
                        val halfDayHours = currentMinutes / 720 * 12
                        // A fraction near a full turn rounds to 12, and mod 12 turns that into 0,
                        // so the top of the dial means hour 0 of the half.
                        val pickedHour = (normalized * 12).roundToInt().mod(12)
                        (halfDayHours + pickedHour) * 60 + currentMinutes % 60
                    } else {
                        // Minute drags keep the hour. Sweeping past twelve wraps the minute to 0
                        // without advancing the hour, and the result stays within 0..1439.
                        val currentHour = currentMinutes / 60
                        val pickedMinute = (normalized * 60).roundToInt().mod(60)
                        currentHour * 60 + pickedMinute
                    }
                    updateCallback(nextMinutes)
                },
            )
        }
    } else {
        Modifier
    }

    // The stateDescription reads the time aloud only when the hands can be moved.
    BoxWithConstraints(modifier
        .semantics {
            contentDescription = if (interactive) "Часы с подвижными стрелками" else "Аналоговые часы"
            if (interactive) stateDescription = clockText(currentMinutes)
        }
        .then(gestureModifier)
    ) {
        // Dial sizes scale with the smaller side: the radius is 46% of it and the tick width is
        // 1/140 of it.
        Canvas(Modifier.matchParentSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = size.minDimension * 0.46f
            val tick = size.minDimension / 140f
            drawCircle(Color.White, radius, center)
            drawCircle(Color(0xFFB5BED2), radius, center, style = Stroke(tick * 1.4f))
            // Sixty ticks are drawn; every fifth is longer, thicker and darker to mark the hours.
            for (step in 0 until 60) {
                val angle = step * 2 * PI / 60 - PI / 2
                val major = step % 5 == 0
                val inner = radius * if (major) 0.87f else 0.93f
                val color = if (major) Ink else Color(0xFF8390A8)
                drawLine(
                    color,
                    center + Offset((cos(angle) * inner).toFloat(), (sin(angle) * inner).toFloat()),
                    center + Offset((cos(angle) * radius * 0.97f).toFloat(), (sin(angle) * radius * 0.97f).toFloat()),
                    strokeWidth = if (major) tick * 1.4f else tick,
                )
            }
            // The hour hand uses minutes within a 12-hour half, so it moves smoothly between
            // hours: 3:30 is 210 of 720, placing it halfway between 3 and 4.
            val minuteAngle = (currentMinutes % 60) * 2 * PI / 60 - PI / 2
            val hourAngle = (currentMinutes % 720) * 2 * PI / 720 - PI / 2
            drawLine(Pine, center, center + Offset((cos(minuteAngle) * radius * 0.61).toFloat(), (sin(minuteAngle) * radius * 0.61).toFloat()), tick * 2.4f, cap = StrokeCap.Round)
            drawLine(Ink, center, center + Offset((cos(hourAngle) * radius * 0.43).toFloat(), (sin(hourAngle) * radius * 0.43).toFloat()), tick * 4f, cap = StrokeCap.Round)
            drawCircle(Gold, tick * 3.2f, center)
        }
        // Numerals are real Text composables placed on a ring at 34% of the width. Width is used
        // for both axes, which matches the square size set by the caller.
        val radius = maxWidth * 0.34f
        val labelSize = maxWidth * 0.17f
        val center = maxWidth / 2
        // Dividing by fontScale keeps the numerals proportional to the dial instead of growing
        // with the system font setting.
        val fontSize = (maxWidth.value * 0.08f / LocalDensity.current.fontScale).sp
        for (hour in 1..12) {
            // Angles start at twelve; hour 3 gives angle 0, which is the right side of the dial.
            val angle = hour * 2 * PI / 12 - PI / 2
            val x = center + (cos(angle) * radius.value).toFloat().dp - labelSize / 2
            val y = center + (sin(angle) * radius.value).toFloat().dp - labelSize / 2
            Box(Modifier.offset(x, y).size(labelSize), contentAlignment = Alignment.Center) {
                Text(hour.toString(), fontSize = fontSize, fontWeight = FontWeight.Medium, fontFamily = numberFont)
            }
        }
    }
}
