package org.zenvirel.wallet

import north.node.Movement

/**
 * One line of the history: a [Movement], and whether it belongs to the wallet's own addresses rather
 * than watched ones.
 */
internal class Line(val move: Movement, val own: Boolean)
