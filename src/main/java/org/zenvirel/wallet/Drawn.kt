/*
 * Builds the app's icons once, when the object first loads, as white vector images with a default
 * size of 24 dp: stroked outlines come from lines, filled shapes from filled, and of picks one
 * icon per Section.
 */
package org.zenvirel.wallet

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Icons drawn in code from path data. */
object Drawn {
    /**
     * The star's path is drawn on a 100-unit grid, so filled gets 100f and the shape is scaled
     * into the same 24 dp box.
     */
    val star: ImageVector = filled(
        100f,
        "M50 4C54 34 66 46 96 50C66 54 54 66 50 96C46 66 34 54 4 50C34 46 46 34 50 4Z",
    )
    val refresh: ImageVector =
        lines("M20 12a8 8 0 1 1-2.6-5.9", "M20 4v5h-5")
    val lock: ImageVector =
        lines("M7 11h10a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2z", "M8 11V8a4 4 0 0 1 8 0v3")
    val home: ImageVector = lines("M4 11L12 4l8 7", "M6 10v9h12v-9")
    val receive: ImageVector = lines("M17 7L7 17", "M7 9v8h8")
    val send: ImageVector = lines("M7 17L17 7", "M9 7h8v8")
    val clock: ImageVector = lines("M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16z", "M12 8v4l3 2")
    val more: ImageVector = filled(24f, "M6 10.4a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z", "M12 10.4a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z", "M18 10.4a1.6 1.6 0 1 0 0 3.2a1.6 1.6 0 1 0 0-3.2z")

    /**
     * Mining and More share the three-dot icon; the when has no else branch, so every Section
     * needs a case here.
     */
    fun of(section: Section): ImageVector = when (section) {
        Section.OVERVIEW -> home
        Section.RECEIVE -> receive
        Section.SEND -> send
        Section.HISTORY -> clock
        Section.MINING, Section.MORE -> more
    }

    /**
     * Each string becomes its own stroked path on a fixed 24-unit grid, 1.8 units wide, with
     * rounded ends and corners.
     */
    private fun lines(vararg strokes: String): ImageVector {
        val builder = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        for (s in strokes) builder.addPath(pathData = addPathNodes(s), stroke = SolidColor(Color.White), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        return builder.build()
    }

    /**
     * Paths are filled with no stroke, and width sets a square viewport.
     */
    private fun filled(width: Float, vararg shapes: String): ImageVector {
        val builder = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = width, viewportHeight = width)
        for (s in shapes) builder.addPath(pathData = addPathNodes(s), fill = SolidColor(Color.White))
        return builder.build()
    }
}
