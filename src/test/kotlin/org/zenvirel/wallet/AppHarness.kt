package org.zenvirel.wallet

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.OwnerStandIn
import stubs.installDevice

/**
 * MainActivity started by Robolectric on the device stand-ins (keystore and owner), read and driven through
 * Compose's semantics tree: the texts on screen, nodes by test tag or by text, clicks, typing, and a PNG of the
 * screen. Shown dialogs count as part of the screen.
 */
class AppHarness private constructor(private var controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val model: WalletModel get() = activity.model

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Runs the main looper, a frame at a time, until the model's work on and off the main thread is done and
     * three frames passed with none: by then a change of state is composed, laid out and in the semantics tree.
     */
    fun idle(timeoutMs: Long = 30_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (quiet < 3) {
            // State written outside a composition reaches the screen once its change is announced.
            Snapshot.sendApplyNotifications()
            looper.idleFor(FRAME)
            val working = model.viewModelScope.coroutineContext.job.children.any { it.isActive }
            quiet = if (working) 0 else quiet + 1
            if (working) {
                check(System.currentTimeMillis() < end) { "the app's work did not finish in $timeoutMs ms" }
                Thread.sleep(5)
            }
        }
    }

    /** The app left for another: the activity stopped, as when the owner switches away. */
    fun leave() {
        controller.pause().stop()
        idle()
    }

    /** The activity closed for good (its model cleared) and a new one started, which reads the stores again. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = launch()
        idle()
    }

    fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull(::composeRoot).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    /** Every text on screen, in the order of the tree. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun all(tag: String): List<SemanticsNode> = nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun tagged(tag: String): SemanticsNode? = all(tag).firstOrNull()

    /** The texts of the node tagged [tag] and of those inside it, such as a field's label and its text. */
    fun text(tag: String): String =
        (tagged(tag) ?: error("nothing tagged $tag in ${texts()}")).all().map { it.text() }.filter { it.isNotBlank() }.joinToString(" ")

    /** Clicks the node tagged [tagOrText], or else the clickable node whose text holds it, and waits for what follows. */
    fun click(tagOrText: String) {
        press(tagOrText)
        idle()
    }

    /** Clicks as [click] does, without waiting for what the click starts. A disabled control can't be pressed. */
    fun press(tagOrText: String) {
        val node = tagged(tagOrText)?.all()?.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: nodes().firstOrNull { n -> SemanticsActions.OnClick in n.config && n.all().any { tagOrText in it.text() } }
            ?: error("nothing to click for \"$tagOrText\" in ${texts()}")
        check(SemanticsProperties.Disabled !in node.config) { "\"$tagOrText\" is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Replaces the text of the field tagged [tag]. */
    fun type(tag: String, text: String) {
        val field = tagged(tag)?.all()?.firstOrNull { SemanticsActions.SetText in it.config } ?: error("no field $tag")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** The screen drawn to a PNG. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private val FRAME = Duration.ofMillis(16)

        /** Sets the device stand-ins, with [owner] to vouch, and starts the app as its launcher would. */
        fun start(owner: Owner = OwnerStandIn()): AppHarness {
            installDevice(owner)
            return AppHarness(launch()).also { it.idle() }
        }

        private fun launch(): ActivityController<MainActivity> {
            // A phone has one Application per process, each test here its own: the model factory's cached
            // Application would be an earlier test's, with that test's files.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // Compose runs its frames through one dispatcher per JVM; Robolectric drops what an earlier test
            // left posted on the main looper and choreographer, while the dispatcher still counts it as posted
            // and so would post nothing again: its marks are cleared, and a dispatch posts anew.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            for (mark in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(mark).apply { isAccessible = true }.setBoolean(ui, false)
            }
            ui.dispatch(EmptyCoroutineContext, Runnable {})
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        private fun composeRoot(view: View): RootForTest? = when (view) {
            is RootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
            else -> null
        }

        private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

        private fun SemanticsNode.text(): String =
            (config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")
    }
}
