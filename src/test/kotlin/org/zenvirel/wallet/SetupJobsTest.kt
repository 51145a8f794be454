/*
 * Drives the setup screen through AppHarness under Robolectric, starting from empty stores unless
 * a setup is laid first. Each test checks what ends up in the setup store and on screen. A key
 * arrives from a picked file, from the clipboard or as a server URL, and each of these paths ends
 * with the save button, after which the stored setup is compared with the one offered. Refusals
 * are read from the setup-error text, and a saved setup shows up as the refresh control.
 */
package org.zenvirel.wallet

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvirel.wallet.Chains.lay
import org.zenvirel.wallet.Chains.nodeSetup

/** The setup screen's jobs: a setup key from a file or the clipboard, a hosted server, refusals, forgetting, the self-test. */
@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    @Test
    fun setupKeyFromAFile() {
        val app = AppHarness.start()
        // Writes the key into the activity's cache directory so a file URI can be handed back as
        // the picker's result.
        val key = File(app.activity.cacheDir, "setup.json").apply { writeText(nodeSetup().toJson()) }
        app.click(app.string(R.string.setup_pick_file))
        // The app asks for a document through the system picker; Robolectric records that request
        // instead of showing a picker.
        val asked = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // Answers the recorded request as if the user had picked the file.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(key)))
        // Lets the file read finish before the screen is checked.
        app.idle()
        // The screen's texts serve as the failure message, so a miss shows what was on screen; a
        // key read from a file comes with an offer to delete that file.
        assertTrue(app.texts().toString(), app.texts().contains(app.string(R.string.offer_delete_file)))
        app.click("save")
        assertEquals(nodeSetup(), Chains.storedSetup())
        // A plain file is no document its provider can delete, and the app says so.
        assertEquals(app.string(R.string.notice_file_not_deleted), app.text("notice"))
        assertNotNull(app.tagged("refresh"))
    }

    @Test
    fun pastedSetupKeyClearsTheClipboard() {
        val app = AppHarness.start()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("key", nodeSetup().toJson()))
        app.click("paste")
        // The clipboard is emptied as soon as the key is read, before anything is saved.
        assertFalse(clipboard.hasPrimaryClip())
        assertEquals(app.string(R.string.notice_clipboard_cleared), app.text("notice"))
        app.click("save")
        assertEquals(nodeSetup(), Chains.storedSetup())
        assertEquals(app.string(R.string.notice_saved), app.text("notice"))
    }

    @Test
    fun hostedServerByItsUrl() {
        val app = AppHarness.start()
        // A server URL alone stands for a hosted setup, without any key.
        app.type("server-url", Chains.server.url)
        app.click("server-go")
        app.click("save")
        // The stored setup is marked as a server one.
        assertTrue(Chains.storedSetup()!!.server)
        // After saving, a snapshot must already exist, and the screen reports its tip.
        val snapshot = app.model.state.snapshot!!
        assertEquals(app.string(R.string.server_answers, snapshot.tip), app.text("node-answers"))
    }

    @Test
    fun badSetupKeysAreRefusedWithTheirReason() {
        val app = AppHarness.start()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        // Text that is not JSON is refused with its own message.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "{not json"))
        app.click("paste")
        assertEquals(app.string(R.string.err_setup_not_json), app.text("setup-error"))
        // Only the scheme changes to plain http, so the rest of the key is still valid and the
        // https rule alone trips.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", nodeSetup().toJson().replace("https://", "http://")))
        app.click("paste")
        assertEquals(app.string(R.string.err_setup_https), app.text("setup-error"))
        // A refused key stays on the clipboard and nothing is saved.
        assertTrue(clipboard.hasPrimaryClip())
        assertNull(Chains.storedSetup())
        // The server URL field applies the same https rule to another scheme.
        app.type("server-url", "ftp://server.example")
        app.click("server-go")
        assertEquals(app.string(R.string.err_setup_https), app.text("setup-error"))
    }

    @Test
    fun forgettingTheSetupGoesBackToTheSetupScreen() {
        // With a setup stored, the app opens past the setup screen.
        lay(nodeSetup())
        val app = AppHarness.start()
        app.click("tab-MORE")
        app.click("forget")
        // Forgetting needs a second, confirming press.
        app.click("forget-yes")
        assertNull(Chains.storedSetup())
        // The setup screen's server field shows again.
        assertNotNull(app.tagged("server-url"))
    }

    @Test
    fun selfTestPasses() {
        val app = AppHarness.start()
        // The self-test runs with no stored setup or wallet.
        app.click("selftest")
        assertEquals(app.string(R.string.selftest_passed), app.text("selftest-result"))
    }
}
