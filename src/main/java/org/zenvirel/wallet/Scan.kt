package org.zenvirel.wallet

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import north.core.Chain
import north.core.Qrh

/**
 * A QR decoder built on ZXing.
 */
object Scan {

    /**
     * Whatever someone reads off a QR, reduced to an address.
     *
     * Returns the first candidate that is an address on this chain, or `null`.
     */
    fun address(text: String, chain: Chain): String? {
        val raw = text.trim()
        // For "scheme:addr?x=1" this gives "addr". With no ':' or '?' the text passes through
        // unchanged.
        val bare = raw.substringAfter(':').substringBefore('?').trim()
        // The text as is, and with a URI scheme and query removed.
        return listOf(raw, bare).firstOrNull { s ->
            s.isNotEmpty() && runCatching { Qrh.scriptForAddress(chain, s) }.isSuccess
        }
    }

    /** The text in a camera frame, or `null`. Called per frame; must not throw. */
    fun decode(image: ImageProxy): String? = try {
        val plane = image.planes[0]
        val buffer = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        // Plane 0 is luminance. Rows may be padded, so row stride is the data width, and the crop
        // keeps the image width.
        val source = PlanarYUVLuminanceSource(
            buffer, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
        )
        QRCodeReader()
            .decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    DecodeHintType.TRY_HARDER to true,
                ),
            )
            .text
    } catch (e: Exception) {
        // ZXing throws when no QR is found, which is the usual case for a frame.
        null
    }
}
