package org.zenvirel.wallet

import north.node.Movement

/** A received movement, and whether it is marked [own]. */
class Incoming(val move: Movement, val own: Boolean)
