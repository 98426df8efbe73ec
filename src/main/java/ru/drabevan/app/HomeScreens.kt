/*
 * Builds the child-facing home, lesson hub and progress screens in Compose. Each screen sits
 * inside ScreenColumn and reports user choices only by sending an Action through dispatch, so none
 * of them changes state itself. HomeScreen and ProgressScreen both embed the daily and weekly goal
 * cards. Those cards read progress from state.learningPeriods when it is present and otherwise
 * fall back to the family's stored day and week records, keyed by today's date and week id. The
 * home panel and the mission rows switch to a stacked layout when the font scale is above 1.35.
 */
package ru.drabevan.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Calculate
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ru.drabevan.model.Coins
import ru.drabevan.model.DayProgress
import ru.drabevan.model.MissionRules
import ru.drabevan.model.VocabularySkillProfile
import ru.drabevan.model.WeekProgress
import ru.drabevan.model.frozenMissionSettings

@Composable
fun HomeScreen(state: LumiUiState,dispatch: (Action)->Unit){ScreenColumn{
    val name=state.family.child?.name
    Heading("Привет, ${name?:""}!","Сегодня можно открыть что-то новое")
    // The pending-coins notice appears only when cloud sync is enabled and the pending amount is
    // positive.
    if(state.cloud.enabled&&state.family.pendingCoins>0)Text("${Coins.format(state.family.pendingCoins)} монеты ждут синхронизации.",style=MaterialTheme.typography.bodySmall)
    Panel(Modifier.cardEntrance(), lavender){
        // При крупном шрифте маскот стоит над текстом, а не рядом с ним
        val largeText=LocalDensity.current.fontScale>1.35f
        val mascotName=state.family.child?.mascotName?:"Луми"
        // The text block is defined once as a ColumnScope lambda so both layouts below can reuse
        // it: it is called directly in the stacked case and passed as a Column's content in the
        // row case.
        val text:@Composable ColumnScope.()->Unit={
            Text("Читаем вместе?",style=MaterialTheme.typography.titleLarge);Text("$mascotName ждёт тебя",style=MaterialTheme.typography.bodyMedium)
            PrimaryButton("Создать историю",{dispatch(Action.Go(Screen.TOPIC))},icon=Icons.Rounded.Add);TextButton({dispatch(Action.Go(Screen.MY_STORIES))}){Text("Мои истории чтения")}
        }
        // In stacked mode the mascot spans the full width at 88dp high; in row mode the text
        // column takes the remaining width and the mascot is fixed at 86 by 128dp.
        if(largeText){Image(painterResource(R.drawable.lumi_mascot_lumi),null,Modifier.height(88.dp).fillMaxWidth(),contentScale=ContentScale.Fit);text()}
        else Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){Column(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(8.dp),content=text);Image(painterResource(R.drawable.lumi_mascot_lumi),null,Modifier.width(86.dp).height(128.dp),contentScale=ContentScale.Fit)}
    }
    DailyGoalsCard(state,dispatch)
    WeeklyGoalsCard(state,dispatch)
    ActivityCard("Мир слов","Узнай свой уровень и открывай новые слова",Icons.Rounded.AutoStories,color=mint){dispatch(Action.Go(Screen.VOCABULARY))}
    SecondaryButton("Мой прогресс",{dispatch(Action.Go(Screen.PROGRESS))})
    SecondaryButton("Мои занятия",{dispatch(Action.Go(Screen.LESSONS))})
    // Takes the first story in list order that was generated, has no book and is not completed;
    // the card is hidden when none matches.
    val story=state.family.stories.firstOrNull{it.generated&&it.book==null&&!it.completed}
    if(story!=null)ActivityCard("Продолжить историю",story.topic,Icons.Rounded.Bookmark){dispatch(Action.OpenStory(story))}
    // Offered only for a loaded, unsolved game, and it navigates to whatever screen
    // state.game.kind names.
    if(state.game.definition!=null&&!state.game.solved)ActivityCard("Продолжить игру","Твои шаги сохранены",Icons.Rounded.PlayArrow){dispatch(Action.Go(state.game.kind))}
}}
@Composable
fun ActivityCard(title:String,subtitle:String,icon:ImageVector,modifier:Modifier=Modifier,color:Color=MaterialTheme.colorScheme.surface,onClick:()->Unit){
    // One remembered interaction source is shared by the Card and pressFeedback, so the press
    // effect tracks exactly the presses the card handles and survives recomposition.
    val touchSource=remember{MutableInteractionSource()}
    Card(onClick,modifier.fillMaxWidth().pressFeedback(touchSource),shape=RoundedCornerShape(24.dp),colors=CardDefaults.cardColors(color),interactionSource=touchSource){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(7.dp)){Surface(shape=RoundedCornerShape(14.dp),color=Color.White.copy(alpha=0.7f)){Icon(icon,null,Modifier.padding(9.dp).size(25.dp),tint=pine)};Text(title,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.titleMedium);Text(subtitle,color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)}}
}
@Composable
fun LessonsScreen(state: LumiUiState,dispatch: (Action)->Unit){ScreenColumn{
    Heading("Мои занятия","Можно выбрать то, что интересно сейчас")
    ActivityCard("Чтение","Истории, слоги и новые слова",Icons.Rounded.AutoStories){dispatch(Action.Go(Screen.MY_STORIES))}
    ActivityCard("Математика","Примеры и вычисления в столбик",Icons.Rounded.Calculate){dispatch(Action.Go(Screen.MATH))}
    ActivityCard("Игры","Маршруты, покупки, время и истории",Icons.Rounded.Extension){dispatch(Action.Go(Screen.GAMES))}
    ActivityCard("Мир слов","Значения, загадки и повторение",Icons.Rounded.AutoStories){dispatch(Action.Go(Screen.VOCABULARY))}
    // The subtitle count is the current size of the family's word list.
    ActivityCard("Мои слова","${state.family.words.size} слов в личном словаре",Icons.AutoMirrored.Rounded.MenuBook){dispatch(Action.Go(Screen.WORDS))}
    ActivityCard("Задания дня","Дополнительные монеты за занятия",Icons.Rounded.Route){dispatch(Action.Go(Screen.DAILY))}
}}
@Composable
fun DailyScreen(state: LumiUiState,dispatch: (Action)->Unit)=ProgressScreen(state,dispatch)

@Composable fun ProgressScreen(state: LumiUiState,dispatch: (Action)->Unit){ScreenColumn{
    // The skills panel is shown only when both the child and its skills are present; a missing
    // vocabulary profile is replaced by a default VocabularySkillProfile.
    Heading("Мой прогресс","Важен каждый небольшой шаг");state.family.child?.skills?.let{skills->
        Panel{Text("Уже получилось",style=MaterialTheme.typography.titleLarge);Text("Страниц: ${skills.completedPages} · Примеров: ${skills.completedMath}",fontFamily=numberFont);Text("Чтение · уровень ${skills.readingLevel}");Text("Математика · уровень ${skills.mathLevel}");VocabularySkillSummary(skills.vocabulary?:VocabularySkillProfile());SecondaryButton("Открыть мир слов",{dispatch(Action.Go(Screen.VOCABULARY))})}
    }
    DailyGoalsCard(state,dispatch);WeeklyGoalsCard(state,dispatch)
    val learningPeriods=state.learningPeriods
    // Leftover bonuses come from one of two sources: the learning-period lists when available,
    // otherwise the family's stored day and week records.
    if(learningPeriods!=null){
        // Each claim here is keyed by the period id, not by the date shown on the button.
        learningPeriods.earnedUnclaimedDays.forEach{SecondaryButton("Бонус за ${it.definition.date}: +${Coins.format(it.definition.bonusCents)}",{dispatch(Action.ClaimDay(it.definition.periodId))})}
        learningPeriods.earnedUnclaimedWeeks.forEach{SecondaryButton("Бонус прошлой недели: +${Coins.format(it.definition.bonusCents)}",{dispatch(Action.ClaimWeek(it.definition.periodId))})}
    } else {
        // The fallback skips today's record, whose bonus is claimed from DailyGoalsCard. The match
        // relies on stored dates using the same ISO text as LocalDate.toString, for example
        // 2024-03-05.
        val today=LocalDate.now().toString()
        state.family.days.filter{it.earned&&!it.claimed&&it.date!=today}.forEach{SecondaryButton("Бонус за ${it.date}: +${Coins.format(it.bonus)}",{dispatch(Action.ClaimDay(it.date))})}
        // The current week is excluded for the same reason: WeeklyGoalsCard offers its claim
        // button.
        val currentWeek=MissionRules.weekId(LocalDate.now())
        state.family.weeks.filter{it.earned&&!it.claimed&&it.id!=currentWeek}.forEach{SecondaryButton("Бонус прошлой недели: +${Coins.format(it.bonus)}",{dispatch(Action.ClaimWeek(it.id))})}
    }
}}

@Composable private fun DailyGoalsCard(state: LumiUiState,dispatch: (Action)->Unit){
    val learningPeriods=state.learningPeriods;val currentDay=learningPeriods?.currentDay
    // Progress is resolved in order: the current learning period's progress, then the stored day
    // with today's date, then a fresh DayProgress for that date.
    val date=currentDay?.definition?.date?:LocalDate.now().toString();val progress=currentDay?.progress?:state.family.days.firstOrNull{it.date==date}?:DayProgress(date)
    // ClaimDay therefore receives either a period id or, in the fallback, the plain date string.
    val settings=learningPeriods?.frozenMissionSettings()?:state.settings.missions;val periodId=currentDay?.definition?.periodId?:date
    Panel{Text("Задания дня",style=MaterialTheme.typography.titleLarge)
        // When missions are disabled and the day is not already earned, only the message is shown
        // and return@Panel skips the rows. An earned day still shows its claim button.
        if(!settings.enabled&&!progress.earned){Text("Можно заниматься в своём темпе. Задания дня отключены родителем.");return@Panel}
        Text("Три маленьких шага — и дополнительный бонус",color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)
        // The reading objective is shown as a 0-or-1 step.
        MissionRow("Прочитай историю от 5 страниц",if(progress.readingObjectiveMet)1 else 0,1,"Читать"){
            // Reopens an unfinished generated story that asked for at least 5 pages, where a null
            // request counts as 0. Otherwise it sets the page count to at least 5 (desired 3
            // becomes 5, desired 8 stays 8) before navigating, so the topic screen sees the new
            // value.
            val story=state.family.stories.firstOrNull{it.generated&&it.book==null&&!it.completed&&(it.requestedPages?:0)>=5};if(story!=null)dispatch(Action.OpenStory(story))else{dispatch(Action.StoryPages(maxOf(5,state.desiredStoryPages)));dispatch(Action.Go(Screen.TOPIC))}
        }
        // The parent's total is mentioned only when it exceeds the 5 pages the reading mission
        // itself requires.
        if(settings.pages>5)Text("Цель родителя: всего ${settings.pages} страниц за день · прочитано ${progress.pages}",style=MaterialTheme.typography.bodySmall)
        MissionRow("Реши примеры",progress.math,settings.math,"Считать"){dispatch(Action.Go(Screen.MATH))}
        MissionRow("Пройди игру",progress.games,settings.games,"Играть"){dispatch(Action.Go(Screen.GAMES))}
        HorizontalDivider(color=MaterialTheme.colorScheme.outlineVariant)
        // The bonus amount is chosen in order: the period definition's amount, then the amount
        // recorded on an earned day, then the current dayBonus setting.
        Text("Бонус дня +${Coins.format(currentDay?.definition?.bonusCents?:if(progress.earned)progress.bonus else settings.dayBonus)} монеты",style=MaterialTheme.typography.titleMedium)
        // The button is enabled only for an earned, unclaimed day; after claiming, its label
        // changes but it stays disabled.
        PrimaryButton(if(progress.claimed)"Бонус получен" else "Забрать бонус дня",{dispatch(Action.ClaimDay(periodId))},enabled=progress.earned&&!progress.claimed)
    }
}
@Composable private fun WeeklyGoalsCard(state: LumiUiState,dispatch: (Action)->Unit){
    val settings=state.learningPeriods?.frozenMissionSettings()?:state.settings.missions
    val learningPeriods=state.learningPeriods;val week=learningPeriods?.currentWeek;val weekId=week?.definition?.periodId?:MissionRules.weekId(LocalDate.now())
    // The fallback week takes its target and bonus from the same settings resolved above.
    val progress=week?.progress?:state.family.weeks.firstOrNull{it.id==weekId}?:WeekProgress(id=weekId,target=settings.weekDays,bonus=settings.weekBonus)
    // Target and bonus prefer the period definition. The bar fraction divides by at least 1 to
    // avoid zero: 3 dates with target 5 give 0.6, and extra days can push it above 1.
    Panel(color=mint){Text("Неделя открытий",style=MaterialTheme.typography.titleLarge);val target=week?.definition?.requiredDays?:progress.target;val bonus=week?.definition?.bonusCents?:progress.bonus;Text("${progress.dates.size} из $target дней с выполненными заданиями",fontFamily=numberFont,style=MaterialTheme.typography.bodyMedium);LessonProgress(progress.dates.size/target.coerceAtLeast(1).toFloat());Text("Пропуск дня не отнимает монеты",style=MaterialTheme.typography.bodySmall);SecondaryButton(if(progress.claimed)"Бонус недели получен" else "Бонус недели +${Coins.format(bonus)}",{dispatch(Action.ClaimWeek(weekId))},enabled=progress.earned&&!progress.claimed)}}

@Composable private fun MissionRow(title:String,value:Int,goal:Int,label:String,onClick:()->Unit){
    val largeText=LocalDensity.current.fontScale>1.35f
    // A row counts as done once value reaches goal, so a goal of 0 is always done. The shown value
    // is capped, so 7 of 5 reads "5 из 5".
    Column(verticalArrangement=Arrangement.spacedBy(4.dp)){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(10.dp)){Icon(if(value>=goal)Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,null,tint=if(value>=goal)mintInk else pine);Column(Modifier.weight(1f),verticalArrangement=Arrangement.Top){Text(title,style=MaterialTheme.typography.titleSmall);Text("${value.coerceAtMost(goal)} из $goal",color=MaterialTheme.colorScheme.onSurfaceVariant,fontFamily=numberFont,style=MaterialTheme.typography.bodySmall)}
            // With normal text a compact button at least 48dp tall sits beside the title; with
            // large text a full-width SecondaryButton goes below instead.
            if(!largeText)TextButton(onClick,Modifier.heightIn(min=48.dp)){Text(label)}}
        if(largeText)SecondaryButton(label,onClick)}
}
