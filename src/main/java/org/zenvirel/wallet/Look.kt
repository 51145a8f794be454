/*
 * Sets up the wallet's dark Material 3 look and the small shared pieces drawn with it. A colour
 * scheme built mostly from Sky colours and a set of rounded shapes feed ZenvirelTheme. Content must
 * sit inside ZenvirelTheme for MaterialTheme lookups, such as the bodySmall style used for stats,
 * to resolve against these values. The composables draw the brand mark, the balance, the
 * receive/send pair, the tab bar and small status lines. They hold no state of their own: the tab
 * bar reports taps through a callback. Test tags let UI tests find the buttons, tabs and amounts.
 */
package org.zenvirel.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Gives every Material colour role a value, either a Sky colour or a fixed colour. Components read
 * these only through MaterialTheme.colorScheme inside ZenvirelTheme.
 */
private val polaris = darkColorScheme(
    primary = Sky.star, onPrimary = Sky.night, primaryContainer = Color(0xFF3A2F12), onPrimaryContainer = Color(0xFFFFE3A1),
    secondary = Sky.quiet, onSecondary = Sky.night, secondaryContainer = Sky.edge, onSecondaryContainer = Sky.text,
    tertiary = Color(0xFF8FD3FF), onTertiary = Sky.night, tertiaryContainer = Sky.card, onTertiaryContainer = Sky.text,
    background = Sky.night, onBackground = Sky.text, surface = Sky.night, onSurface = Sky.text,
    surfaceVariant = Sky.line, onSurfaceVariant = Sky.quiet, surfaceTint = Sky.star,
    inverseSurface = Sky.text, inverseOnSurface = Sky.night, inversePrimary = Color(0xFF7A5C22),
    error = Sky.bad, onError = Color(0xFF3B0A06), errorContainer = Color(0xFF3B1820), onErrorContainer = Color(0xFFFFDAD4),
    outline = Color(0xFF5B6885), outlineVariant = Sky.edge,
    scrim = Color.Black,
    surfaceBright = Sky.line, surfaceDim = Sky.night,
    surfaceContainer = Color(0xFF101829), surfaceContainerHigh = Sky.card, surfaceContainerHighest = Sky.card,
    surfaceContainerLow = Sky.bar, surfaceContainerLowest = Color(0xFF070B17),
)

/**
 * Corner radii grow from 8 to 28 dp across Material's five shape sizes, and each component picks
 * its size from these slots.
 */
private val rounded = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Tabular figures
val figures = TextStyle(fontFeatureSettings = "tnum")

@Composable
fun ZenvirelTheme(content: @Composable () -> Unit) {
    // No typography is passed, so Material's default type scale applies, and that scale supplies
    // the bodySmall style used in Lit.
    MaterialTheme(colorScheme = polaris, shapes = rounded, content = content)
}

@Composable
fun Brand() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The star has no content description, so screen readers announce only the brand text
        // beside it.
        Icon(Drawn.star, contentDescription = null, tint = Sky.star, modifier = Modifier.size(26.dp))
        Text(
            stringResource(R.string.brand),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.02.em,
        )
    }
}

/** Big balance number with the fraction drawn smaller and quieter. */
@Composable
fun BigAmount(coins: String, tag: String) {
    // Splits at the first '.', keeping the dot in the fraction, so "1234.5678" gives whole "1234"
    // and fraction ".5678". With no dot, whole is the entire string and fraction is empty.
    val whole = coins.substringBefore('.')
    val fraction = coins.substring(whole.length)
    // The font shrinks as the part before the dot grows, and every character counts, including any
    // separators. For example, "12345" gets 44 sp, "1234567" gets 36 and "12345678" gets 28.
    val size = when {
        whole.length <= 5 -> 44
        whole.length <= 7 -> 36
        else -> 28
    }
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = Sky.text, fontSize = size.sp, fontWeight = FontWeight.Light)) { append(whole) }
        // The fraction is drawn at half the whole part's size using integer division, so 44 gives
        // 22, 36 gives 18 and 28 gives 14.
        withStyle(SpanStyle(color = Sky.quiet, fontSize = (size / 2).sp, fontWeight = FontWeight.Light)) { append(fraction) }
        withStyle(SpanStyle(color = Sky.star, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)) { append(" NORTH") }
    }
    // Line height is 1.25 times the largest span, so 44 sp gives 55 sp. One line with no soft wrap
    // and an ellipsis keeps very long amounts from breaking onto a second line.
    Text(
        text,
        modifier = Modifier.testTag(tag),
        style = figures.copy(lineHeight = (size * 1.25f).sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

@Composable
fun ReceiveAndSend(onReceive: () -> Unit, onSend: () -> Unit) {
    // Both buttons share this shape and padding so they match. The padding sets only 12 dp
    // horizontally and zero vertically, replacing the default content padding inside the fixed 52
    // dp height.
    val buttonShape = RoundedCornerShape(14.dp)
    val buttonPadding = PaddingValues(horizontal = 12.dp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Equal weights split the row width evenly between the two buttons after the 12 dp gap.
        Button(onClick = onReceive, modifier = Modifier.weight(1f).height(52.dp).testTag("go-receive"), shape = buttonShape, contentPadding = buttonPadding) {
            Icon(Drawn.receive, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.tab_receive))
        }
        // Send has a 1 dp Sky.edge border on a Sky.card fill, which sets it apart from the filled,
        // theme-coloured Receive button.
        OutlinedButton(
            onClick = onSend,
            modifier = Modifier.weight(1f).height(52.dp).testTag("go-send"),
            shape = buttonShape,
            border = BorderStroke(1.dp, Sky.edge),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = Sky.card, contentColor = Sky.text),
            contentPadding = buttonPadding,
        ) {
            Icon(Drawn.send, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.tab_send))
        }
    }
}

@Composable
fun BottomBar(section: Section, go: (Section) -> Unit) {
    // The bar colour spans the full width and reaches behind the system navigation bar. The inner
    // row's navigationBarsPadding keeps the tabs themselves above that bar.
    Column(Modifier.fillMaxWidth().background(Sky.bar)) {
        HorizontalDivider(color = Sky.line)
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
            // The tab order is fixed, and MINING has no tab of its own, so when it is current the
            // MORE tab shows as selected.
            listOf(Section.OVERVIEW, Section.RECEIVE, Section.SEND, Section.HISTORY, Section.MORE).forEach { item ->
                // The mining screen lives under the "more" tab
                val selected = item == section || (item == Section.MORE && section == Section.MINING)
                // The selected tab tints both icon and label with Sky.star and sets the label to
                // semibold; the others use Sky.quiet.
                val colour = if (selected) Sky.star else Sky.quiet
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(selected, role = Role.Tab) { go(item) }
                        .testTag("tab-${item.name}"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The icon is decorative, and the text label below names the tab.
                    Icon(Drawn.of(item), contentDescription = null, tint = colour, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(item.title), color = colour, fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}

/** Small "lit" stat: a tiny coloured dot and a line of text. */
@Composable
fun Lit(text: String, tag: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dot is always Sky.good, whatever the text says.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Sky.good))
        // The test tag is added only when one is given; otherwise a plain Modifier is used.
        Text(text, modifier = if (tag != null) Modifier.testTag(tag) else Modifier, style = MaterialTheme.typography.bodySmall, color = Sky.quiet)
    }
}
