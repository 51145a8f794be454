/*
 * Computes the eight-character checksum that follows a descriptor's `#`: checksum feeds each
 * character's symbols through polymod, and withChecksum joins the body, `#` and the result.
 */
package north.core

/** The checksum Bitcoin Core requires after the `#` of a descriptor. */
object Descriptor {
    /**
     * A character's index here yields two symbols: its low five bits, and its group, index shr 5,
     * from 0 to 2.
     */
    private const val INPUT =
        "0123456789()[],'/*abcdefgh@:\$%{}IJKLMNOPQRSTUVWXYZ&+-.;<=>?!^_|~" +
            "ijklmnopqrstuvwxyzABCDEFGH`#\"\\ "
    private const val OUTPUT = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    fun checksum(body: String): String {
        var c = 1L
        var cls = 0
        var clsCount = 0
        for (ch in body) {
            val pos = INPUT.indexOf(ch)
            require(pos != -1) { "a descriptor cannot contain the character '$ch'" }
            c = polymod(c, pos and 31)
            // Groups pack three to a symbol in base 3, first highest, so 'I','J','K' (group 1
            // each) give 1*9+1*3+1=13.
            cls = cls * 3 + (pos shr 5)
            if (++clsCount == 3) {
                c = polymod(c, cls)
                cls = 0
                clsCount = 0
            }
        }
        // One or two groups left over still count.
        if (clsCount > 0) c = polymod(c, cls)
        // Eight zero symbols make room for the eight output characters.
        repeat(8) { c = polymod(c, 0) }
        c = c xor 1L
        return (0 until 8).joinToString("") {
            // Character number it takes the next five bits of the 40-bit state, highest first.
            OUTPUT[((c shr (5 * (7 - it))) and 31).toInt()].toString()
        }
    }

    fun withChecksum(body: String): String = "$body#${checksum(body)}"

    private fun polymod(state: Long, symbol: Int): Long {
        var c = state
        // The five bits shifted out above bit 35 decide which constants are folded back in.
        val c0 = (c shr 35).toInt()
        c = ((c and 0x7ffffffffL) shl 5) xor symbol.toLong()
        if (c0 and 1 != 0) c = c xor 0xf5dee51989L
        if (c0 and 2 != 0) c = c xor 0xa9fdca3312L
        if (c0 and 4 != 0) c = c xor 0x1bab10e32dL
        if (c0 and 8 != 0) c = c xor 0x3706b1677aL
        if (c0 and 16 != 0) c = c xor 0x644d626ffdL
        return c
    }
}
