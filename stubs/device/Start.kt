// Starts the app on this machine as a user meets it, with stand-ins for all it lacks: the north node and the
// hosted wallet server (stubs/node) on localhost, the keystore and the owner (stubs/device), and MainActivity run
// by Robolectric. It prints the texts on the screen, sets the app up with the server stand-in's address as a user
// types it, prints the screen again and draws it to target/screen.png.
//   mvn -q -B test -Dtest=Start
package stubs

import java.io.File
import north.core.Chain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.zenvirel.wallet.AppHarness

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // A server setup made from a bare URL is of the main chain.
        val node = NodeStandIn.start(chain = Chain.MAIN)
        val server = ServerStandIn.start(node)
        try {
            val app = AppHarness.start()
            show("The app on a fresh install", app.texts())
            app.type("server-url", server.url)
            app.click("server-go")
            app.click("save")
            show("Set up with the hosted wallet server stand-in at ${server.url}", app.texts())
            val png = File("target/screen.png")
            app.screenshot(png)
            println("Screen drawn to ${png.absolutePath}")
        } finally {
            server.stop()
            node.stop()
        }
    }

    private fun show(title: String, texts: List<String>) {
        println("== $title")
        texts.forEach { println("  $it") }
    }
}
