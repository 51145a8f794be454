/*
 * Holds the app's fixed colour palette as fully opaque Compose colours, each named by its role
 * rather than its hue.
 */
package org.zenvirel.wallet

import androidx.compose.ui.graphics.Color

/** The palette. */
object Sky {
    val night = Color(0xFF0A1020)
    val bar = Color(0xFF0C1326)
    val card = Color(0xFF131C31)
    val line = Color(0xFF1C2640)
    val edge = Color(0xFF2A3550)
    val text = Color(0xFFEEF2FA)
    val quiet = Color(0xFF9AA6BF)
    val star = Color(0xFFF2C14E)
    val good = Color(0xFF6FD08C)
    val bad = Color(0xFFFF9B8F)
}
