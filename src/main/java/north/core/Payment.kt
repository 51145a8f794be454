package north.core

/** An output to pay: its script as bytes and its amount. */
class Payment(val script: ByteArray, val amountSat: Long)
