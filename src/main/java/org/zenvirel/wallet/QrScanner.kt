/*
 * Shows a square camera preview and runs each frame through Scan.decode on one background thread.
 * Any decoded text is posted to the main thread and handed to the latest onText. The camera
 * provider future is created once, and when it resolves, the factory's listener binds a preview
 * and an analysis use case on the back camera to the current lifecycle owner. Disposal unbinds
 * everything and shuts the executor down.
 */
package org.zenvirel.wallet

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * A viewfinder, for reading a QR with the camera.
 *
 * Every decoded text is handed to [onText] on the main thread.
 */
@Composable
fun QrScanner(onText: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is built once inside the factory, so reading onText through this state lets it
    // always call the newest callback given on recomposition.
    val deliver = rememberUpdatedState(onText)
    val executor = remember { Executors.newSingleThreadExecutor() }
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }

    DisposableEffect(Unit) {
        onDispose {
            // providerFuture.get() throws if the provider failed to load, and disposal must still
            // shut the executor down.
            runCatching { providerFuture.get().unbindAll() }
            executor.shutdown()
        }
    }

    AndroidView(
        modifier = modifier.fillMaxWidth().aspectRatio(1f),
        factory = { ctx ->
            val view = PreviewView(ctx)
            providerFuture.addListener({
                // Any failure while getting the provider or binding is swallowed, which leaves the
                // preview blank instead of crashing.
                runCatching {
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(view.surfaceProvider)
                    }
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // Each frame is closed right after decoding. With KEEP_ONLY_LATEST, CameraX
                    // sends no further frame until the current one is closed.
                    analysis.setAnalyzer(executor) { frame ->
                        val text = Scan.decode(frame)
                        frame.close()
                        if (text != null) ctx.mainExecutor.execute { deliver.value(text) }
                    }
                    // Unbinding first leaves only this preview and analysis bound to the provider.
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }, ctx.mainExecutor)
            view
        },
    )
}
