package org.zenvirel.wallet

import north.core.Account
import north.core.Chain
import north.core.Plan
import north.core.Planner
import north.core.Qrh
import north.core.SignedSpend
import north.core.Unspent
import north.core.WatchKey
import north.node.Balance
import north.node.ChainInfo
import north.node.Movement
import north.node.NodeClient
import north.node.NodeError
import north.node.ServerClient
import north.node.ServerMove
import north.node.Utxo

/**
 * The operator's server, as a wallet's only line to the chain.
 * It is the [Gateway] for both ends:
 *
 *  - an owner's wallet: addresses derived **from the watch key**, read
 *    through the server, spends broadcast straight to it,
 *  - a paper wallet: spendable coins read by the paper's addresses.
 *
 * Watched addresses are read beside the wallet's own.
 */
class ServerEngine(
    private val chain: Chain,
    private val watched: List<String>,
    private val server: ServerClient,
    private val most: Int = MAX_LINES,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = { System.nanoTime() },
    private val checkMillis: Long = CHECK_MILLIS,
    private val leastMillis: Long = MIN_QUESTION_MILLIS,
) : Gateway {

    private var keys: Keys? = null

    /** Sums amounts the server sent, refusing ones past a bound no real amount reaches. */
    private fun plus(vararg amounts: Long): Long {
        var total = 0L
        for (amount in amounts) {
            // Each amount is bounded before it is added, so two bounded values sum to at most
            // 4e17, far inside Long, and the running total cannot wrap.
            if (amount < 0L || amount > NodeClient.MAX_SAT) {
                throw NodeError(200, null, "the server sent an amount that cannot exist")
            }
            total += amount
            if (total > NodeClient.MAX_SAT) {
                throw NodeError(200, null, "the server sent amounts that cannot exist together")
            }
        }
        return total
    }

    /** The net of a transaction's lines, under the same bound as [plus]. */
    private fun sumOf(lines: List<ServerMove>): Long {
        var total = 0L
        for (move in lines) {
            total += move.netSat
            // Lines may be negative, so the running total is bounded on both sides after every
            // line.
            if (total > NodeClient.MAX_SAT || total < -NodeClient.MAX_SAT) {
                throw NodeError(200, null, "the server sent amounts that cannot exist together")
            }
        }
        return total
    }

    /**
     * Reads the history of every part: confirmed lines grouped by
     * transaction, mempool lines apart, and the confirmed transactions
     * whose reading an incomplete part may have cut.
     */
    private fun histories(parts: List<List<String>>): Histories {
        val tips = HashSet<String>()
        val blocks = LinkedHashMap<String, Told>()
        val mempool = LinkedHashMap<String, MutableList<ServerMove>>()
        val partsOf = HashMap<String, MutableSet<Int>>()
        val settles = HashMap<Int, Int>()
        var lowestTip = -1
        for ((part, owners) in parts.withIndex()) {
            val history = server.history(owners, most)
            tips.add(at(history.tipHash, history.revision))
            lowestTip = if (lowestTip < 0) history.tip else minOf(lowestTip, history.tip)
            // An incomplete part that returned no confirmed line records Int.MAX_VALUE, so every
            // confirmed transaction it did not return becomes unsure.
            var settled = Int.MAX_VALUE
            for (move in history.moves) {
                val height = move.height
                if (height == null) {
                    mempool.getOrPut(move.txid) { ArrayList() }.add(move)
                } else {
                    blocks.getOrPut(move.txid) { Told(move.txid, height) }.lines.add(move)
                    partsOf.getOrPut(move.txid) { mutableSetOf() }.add(part)
                    settled = minOf(settled, height)
                }
            }
            // An incomplete part records the lowest confirmed height it returned.
            if (!history.complete) settles[part] = settled
        }
        // A confirmed move at or below that height which the incomplete
        // part did not return may have been cut from it.
        val unsure = HashSet<String>()
        for (told in blocks.values) {
            // Every confirmed transaction got a partsOf entry when it was grouped, so getValue
            // cannot fail here.
            val returnedBy = partsOf.getValue(told.txid)
            for ((part, settle) in settles) {
                // Example: an incomplete part whose lowest returned height is 800 makes a
                // transaction at 790, returned by another part only, unsure; one at 810 stays
                // sure. A transaction returned by every incomplete part is never unsure.
                if (told.height <= settle && part !in returnedBy) {
                    unsure.add(told.txid)
                    break
                }
            }
        }
        return Histories(
            tip = lowestTip, tips = tips, inBlocks = blocks.values.toList(),
            waiting = mempool, whole = settles.isEmpty(), unsure = unsure,
        )
    }

    /**
     * One confirmed transaction as a movement, or null when its lines
     * disagree on height or fee.
     */
    private fun movement(one: Told): Movement? {
        // Never empty: a Told is created only as its first line is added.
        val first = one.lines.first()
        for (line in one.lines) {
            val height = line.height
            if (height == null || height != one.height || line.feeSat != first.feeSat) {
                return null
            }
        }
        val time = first.time ?: 0L
        val net = sumOf(one.lines)
        val fee = first.feeSat
        // Without a fee only a net receipt becomes a movement; a net outflow with no fee gives
        // null and so leaves the reading unsettled.
        return if (fee == null) {
            if (net >= 0) Movement(one.txid, one.height, time, true, net, 0, null) else null
        } else if (net >= 0) {
            Movement(one.txid, one.height, time, false, net, 0, null)
        } else {
            val out = -net
            // The fee is kept only when it does not exceed the outgoing amount. Example: net -5000
            // with fee 300 gives out 5000, fee 300; a fee of 6000 gives null.
            Movement(one.txid, one.height, time, false, 0, out, fee.takeIf { it <= out })
        }
    }

    /**
     * Value still arriving in the mempool. A spending entry counts only
     * what is left of the inputs the wallet recorded for it, never less
     * than nothing.
     */
    private fun arriving(wallet: WalletInfo, waiting: Map<String, List<ServerMove>>): Long {
        val claims = HashMap<String, Long>()
        for (p in wallet.pending) claims[p.txid] = p.inputSat
        for (p in wallet.dropped) claims[p.txid] = p.inputSat
        var total = 0L
        for ((txid, lines) in waiting) {
            val net = sumOf(lines)
            val mine = claims[txid] ?: 0L
            // Example: a spend that recorded 10000 in inputs and nets -3000 counts 7000; netting
            // -12000 counts 0; a spend with no recorded inputs counts 0.
            val counted = if (net >= 0) net else if (mine > 0) maxOf(0L, mine + net) else 0L
            total = plus(total, counted)
        }
        return total
    }

    /**
     * Sorts the wallet's pending and dropped spends: a confirmed one marks
     * its inputs spent, one the server still has goes to its band, and the
     * inputs of one the server no longer knows become tied when no live
     * coin or confirmed spend accounts for them.
     */
    private fun judge(
        wallet: WalletInfo,
        coins: List<Unspent>,
        inBlocks: Set<String>,
        waiting: Map<String, List<ServerMove>>,
        held: MutableSet<String>,
        back: MutableSet<String>,
        tied: MutableSet<String>,
        spentBy: MutableMap<String, String>,
    ) {
        val live = coins.map { "${it.txid}:${it.vout}" }.toSet()
        // A coin whose txid is one of our spends means that spend confirmed.
        val settled = coins.map { it.txid }.toSet()
        val ours = (wallet.pending.map { it.txid } + wallet.dropped.map { it.txid }).toSet()
        // Something not of ours spends from the wallet in the mempool.
        var foreignSpend = false
        for ((txid, lines) in waiting) {
            // A mempool spend from the wallet that is neither pending nor dropped.
            if (txid !in ours && lines.any { it.netSat < 0 }) {
                foreignSpend = true
                break
            }
        }
        val oursInDoubt = HashSet<String>()
        val unknown = ArrayList<Set<String>>()
        // Only the first 100 pending spends are judged; later ones land in no band and tie
        // nothing.
        for (p in wallet.pending.take(Engine.MAX_CHECKED)) {
            judgeCheck(
                inBlocks, settled, waiting, oursInDoubt, unknown, spentBy,
                p.txid, p.inputs, held,
            )
        }
        for (p in wallet.dropped) {
            judgeCheck(
                inBlocks, settled, waiting, oursInDoubt, unknown, spentBy,
                p.txid, p.inputs, back,
            )
        }
        for (inputs in unknown) {
            for (outpoint in inputs) {
                // Runs after every pending and dropped spend is judged, so spentBy and oursInDoubt
                // are complete. A gone input is tied only while a foreign mempool spend exists or
                // another of our mempool spends uses it.
                if (outpoint !in live && outpoint !in spentBy &&
                    (foreignSpend || outpoint in oursInDoubt)
                ) tied.add(outpoint)
            }
        }
    }

    private fun judgeCheck(
        inBlocks: Set<String>,
        settled: Set<String>,
        waiting: Map<String, List<ServerMove>>,
        oursInDoubt: MutableSet<String>,
        unknown: MutableList<Set<String>>,
        spentBy: MutableMap<String, String>,
        txid: String,
        inputs: Set<String>,
        band: MutableSet<String>,
    ) {
        if (txid in inBlocks || txid in settled) {
            inputs.forEach { spentBy[it] = txid }
            return
        }
        // The server is asked only when the mempool reading lacks the txid.
        if (txid in waiting || server.known(txid)) {
            band.add(txid)
            oursInDoubt.addAll(inputs)
            return
        }
        unknown.add(inputs)
    }

    /** Movements of the confirmed transactions; unsure ones stay null. */
    private fun movements(hist: Histories): List<Movement?> =
        hist.inBlocks.map { if (it.txid in hist.unsure) null else movement(it) }

    // Ties on height fall back to txid, descending, so the order is repeatable.
    private fun ordered(lines: List<Movement?>): List<Movement> = lines.filterNotNull()
        .sortedWith(compareBy<Movement> { it.height }.thenByDescending { it.txid })

    private fun look(wallet: WalletInfo?): Snapshot {
        // Without a watch key only the watched addresses are read.
        val watch = wallet?.watchKey()
        val window = wallet?.let { allowed(it) } ?: 0
        val tips = HashSet<String>()
        var coins: List<Unspent> = emptyList()
        var moves: List<Movement> = emptyList()
        val held = HashSet<String>()
        val back = HashSet<String>()
        val tied = HashSet<String>()
        val spentBy = HashMap<String, String>()
        var seen = -1
        var tipHash = ""
        var received = 0L
        var nextReceive = 0
        var nextChange = 0
        var settled = true
        if (wallet != null && watch != null) {
            val keys = keysOf(watch, window)
            val activity = server.activity(keys.addresses)
            tips.add(at(activity.tipHash, activity.revision))
            for (address in activity.used) {
                // getValue throws for a used address outside the derived window.
                val (branch, index) = keys.places.getValue(address)
                // nextReceive and nextChange are one past the highest used index: receive index 7
                // in use gives nextReceive 8.
                if (branch == 0) nextReceive = maxOf(nextReceive, index + 1) else nextChange = maxOf(nextChange, index + 1)
            }
            val u = server.utxos(keys.addresses)
            tips.add(at(u.tipHash, u.revision))
            seen = u.tip
            tipHash = u.tipHash
            coins = placed(u.utxos, keys)
            val hist = histories(keys.parts)
            tips.addAll(hist.tips)
            val lines = movements(hist)
            // Unsettled when any part came back incomplete or any confirmed transaction gave no
            // movement.
            settled = hist.whole && lines.all { it != null }
            moves = ordered(lines)
            received = arriving(wallet, hist.waiting)
            judge(wallet, coins, hist.inBlocks.map { it.txid }.toSet(), hist.waiting, held, back, tied, spentBy)
        }
        var watchedMoves: List<Movement> = emptyList()
        var watchedBalance: Balance? = null
        if (watched.isNotEmpty()) {
            val scripts = watched.map { Format.hex(Qrh.scriptForAddress(chain, it)) }.toSet()
            val u = server.utxos(watched)
            tips.add(at(u.tipHash, u.revision))
            // Without a wallet the tip comes from the watched addresses.
            if (seen < 0) {
                seen = u.tip
                tipHash = u.tipHash
            }
            // Any coin whose script matches no watched address is refused.
            u.utxos.forEach { if (it.script !in scripts) throw EngineError(Problem.Kind.FOREIGN_OUTPUTS) }
            watchedBalance = Balance(u.tip, u.utxos)
            watchedBalance.totalSat
            val hist = histories(watched.chunked(100))
            tips.addAll(hist.tips)
            val lines = movements(hist)
            if (!(hist.whole && lines.all { it != null })) settled = false
            watchedMoves = ordered(lines)
        }
        // The tip is asked for separately only when neither the wallet nor watched addresses were
        // read.
        val tip = if (seen < 0) server.tipHeight() else seen
        // Used addresses come within 20 of the end of the scanned window.
        val wantsFurther = watch != null && maxOf(nextReceive, nextChange) + 20 > window
        return Snapshot(
            ChainInfo(Setup.nameOf(chain), tip, tip, false, tipHash),
            tip, coins, watchedBalance, moves, watchedMoves,
            null, null, System.currentTimeMillis(),
            tied, held, nextReceive, nextChange, window, wantsFurther,
            // Every reading agreed on one tip.
            tips.size <= 1,
            back, spentBy, received, settled,
        )
    }

    // One reading at a time; keysOf shares the same lock.
    @Synchronized
    override fun fetch(wallet: WalletInfo?): Snapshot {
        val started = clock()
        var latest: Snapshot? = null
        var tries = 0
        // Returns the first steady reading; otherwise the last unsteady one; MOVING only when no
        // try produced a reading.
        while (tries < TRIES) {
            val attempt = try {
                asked { look(wallet) }
            } catch (err: EngineError) {
                // The chain moved under the reading: read again within the budget.
                if (err.kind != Problem.Kind.MOVING) throw err
                null
            }
            if (attempt != null) {
                if (attempt.steady) return attempt
                latest = attempt
            }
            // clock() is in nanoseconds, hence the division to milliseconds before comparing with
            // the budget.
            if ((clock() - started) / 1_000_000 > AGAIN_MILLIS) break
            tries++
        }
        return latest ?: throw EngineError(Problem.Kind.MOVING)
    }

    // since is not wrapped in asked, so its node errors are mapped here the same way.
    override fun incomingSince(wallet: WalletInfo?, afterHeight: Int): Pair<Int, List<Incoming>> = try {
        since(wallet, afterHeight)
    } catch (err: NodeError) {
        when {
            err.code == -3 -> throw EngineError(Problem.Kind.TOO_MANY_COINS, "20000")
            err.code == -2 -> throw EngineError(Problem.Kind.MOVING)
            err.httpStatus == 400 -> throw EngineError(Problem.Kind.OTHER_CHAIN, err.message ?: "")
            else -> throw err
        }
    }

    private fun since(wallet: WalletInfo?, afterHeight: Int): Pair<Int, List<Incoming>> {
        val tip = server.tipHeight()
        // A negative cursor, or one at or past the tip, gets the tip and nothing.
        if (afterHeight < 0 || afterHeight >= tip) return tip to emptyList()
        val seenAt = ArrayList<Incoming>()
        var cursor = -1
        val watch = wallet?.watchKey()
        if (wallet != null && watch != null) {
            cursor = sinceArrived(cursor, afterHeight, seenAt, keysOf(watch, allowed(wallet)).parts, true)
        }
        if (watched.isNotEmpty()) {
            cursor = sinceArrived(cursor, afterHeight, seenAt, watched.chunked(100), false)
        }
        if (cursor < 0) cursor = tip
        // Movements above the lowest tip any reading saw are dropped, so nothing returned lies
        // past the returned cursor.
        val arrived = seenAt.filter { it.move.height <= cursor }
            .sortedWith(compareBy { it.move.height })
        return cursor to arrived
    }

    /**
     * Adds the confirmed incoming movements above [afterHeight] read from
     * [parts], and returns the cursor lowered to the tip of that reading.
     */
    private fun sinceArrived(
        cursorIn: Int,
        afterHeight: Int,
        seenAt: MutableList<Incoming>,
        parts: List<List<String>>,
        receive: Boolean,
    ): Int {
        var cursor = cursorIn
        val hist = histories(parts)
        // The cursor only ever goes down, to the lowest tip across all readings.
        cursor = if (cursor < 0) hist.tip else minOf(cursor, hist.tip)
        for (told in hist.inBlocks) {
            if (told.height <= afterHeight || told.txid in hist.unsure) continue
            val line = movement(told)
            if (line != null && line.netSat > 0) seenAt.add(Incoming(line, receive))
        }
        return cursor
    }

    override fun plan(wallet: WalletInfo, to: String, amountSat: Long?, feeRate: Long, used: Set<String>): Plan {
        val script = scriptFor(to)
        val watch = wallet.watchKey()
        val keys = keysOf(watch, allowed(wallet))
        val u = asked { server.utxos(keys.addresses) }
        // Only coins spendable at the reading's tip and not already used by another plan.
        val coins = placed(u.utxos, keys).filter { it.spendableAt(u.tip) && key(it) !in used }
        val catchup = Engine.against(wallet.unanswered, coins)
        return if (amountSat == null) {
            Planner.sweep(coins, script, feeRate, catchup)
        } else {
            // Change goes to the change branch at the wallet's change index.
            Planner.pay(coins, script, amountSat, feeRate, watch.script(1, wallet.changeIndex), catchup)
        }
    }

    override fun sign(expectedXpub: String, plan: Plan, words: List<String>): SignedSpend {
        val account = try {
            Account.fromWords(words, chain)
        } catch (_: Exception) {
            throw EngineError(Problem.Kind.BAD_WORDS)
        }
        // The words must yield the expected account before anything is signed.
        if (account.watchKey().xpub != expectedXpub) throw EngineError(Problem.Kind.WRONG_WORDS)
        return plan.sign(account)
    }

    /** A refusal that says the transaction is already with the node. */
    private fun onItsWay(reason: String?): Boolean {
        val text = reason.orEmpty().lowercase()
        return "txn-already" in text || "already in" in text || "already known" in text ||
            "same-nonwitness-data" in text
    }

    override fun deliver(signed: SignedSpend): Boolean {
        // One deadline, in clock nanoseconds, for all the broadcast laps.
        val deadline = clock() + 40_000_000_000L

        // Milliseconds left before the deadline, never below leastMillis.
        fun left(): Long = maxOf(leastMillis, (deadline - clock()) / 1_000_000)

        // A validation that fails is no verdict: only a refusal stops the send.
        val verdict = runCatching { server.validate(signed.hex, checkMillis) }.getOrNull()
        if (verdict != null && !verdict.allowed) {
            // A refusal meaning the node already holds the transaction counts as delivered.
            if (onItsWay(verdict.reason)) return true
            throw EngineError(Problem.Kind.REJECTED, verdict.reason.orEmpty())
        }
        repeat(TRIES) { i ->
            val txid = runCatching { server.broadcast(signed.hex, left()) }.getOrNull()
            // A broadcast counts only when the server answers with this spend's own txid.
            if (txid == signed.txid) return true
            // A broadcast that failed may still have reached the server.
            val known = runCatching { server.known(signed.txid, left()) }.getOrDefault(false)
            if (known) return true
            if (clock() > deadline) return false
            // No pause after the last lap; a failing pause is ignored.
            if (i < TRIES - 1) runCatching { pause(1_500L) }
        }
        return false
    }

    /** Signs and delivers; returns the txid. */
    fun send(expectedXpub: String, plan: Plan, words: List<String>): String {
        val signed = sign(expectedXpub, plan, words)
        // A refusal surfaces as deliver's EngineError; a delivery that is not known to have
        // arrived as UNSURE, with the txid.
        if (!deliver(signed)) throw EngineError(Problem.Kind.UNSURE, signed.txid)
        return signed.txid
    }

    /**
     * The coins on the paper's first 20 addresses of each chain, less the
     * outpoints in [spent].
     */
    override fun paperLook(words: List<String>, spent: Set<String>): PaperFound {
        val account = try {
            Account.fromWords(words, chain)
        } catch (_: Exception) {
            throw EngineError(Problem.Kind.BAD_WORDS)
        }
        // Not cached, so a paper key never replaces the wallet's cached Keys.
        val keys = keysOf(account.watchKey(), 20, cache = false)
        val u = asked { server.utxos(keys.addresses) }
        val address = account.address(0, 0)
        val tip = u.tip
        val utxos = placed(u.utxos, keys).filter { key(it) !in spent }
        return PaperFound(address, tip, utxos)
    }

    override fun paperPlan(
        found: PaperFound,
        to: String,
        feeRate: Long,
        keepSat: Long?,
        restTo: String?,
    ): Plan {
        val script = scriptFor(to)
        return if (keepSat == null) {
            Planner.sweep(found.spendable, script, feeRate)
        } else {
            // Keeping part needs somewhere for the rest; without restTo the split is refused.
            val rest = restTo?.let { scriptFor(it) } ?: throw EngineError(Problem.Kind.BAD_ADDRESS)
            Planner.split(found.spendable, script, keepSat, feeRate, rest)
        }
    }

    override fun paperSign(found: PaperFound, plan: Plan, words: List<String>): SignedSpend {
        val account = try {
            Account.fromWords(words, chain)
        } catch (_: Exception) {
            throw EngineError(Problem.Kind.BAD_WORDS)
        }
        // The paper is matched by its first receive address; sign then checks the xpub of that
        // same account.
        if (account.address(0, 0) != found.address) throw EngineError(Problem.Kind.WRONG_WORDS)
        return sign(account.watchKey().xpub, plan, words)
    }

    /** Signs and delivers a paper spend; returns the txid. */
    fun paperSend(found: PaperFound, plan: Plan, words: List<String>): String {
        val signed = paperSign(found, plan, words)
        if (!deliver(signed)) throw EngineError(Problem.Kind.UNSURE, signed.txid)
        return signed.txid
    }

    override val ownersNode: Boolean get() = false

    // Everything derived from the watch key, built once per key: the
    // addresses, their places, and the address lists cut for the
    // history requests.
    private class Keys(
        val xpub: String,
        val window: Int,
        val addresses: List<String>,
        val places: Map<String, Pair<Int, Int>>,
        val scripts: Map<String, Pair<Int, Int>>,
        val parts: List<List<String>>,
    )

    @Synchronized
    private fun keysOf(watch: WatchKey, window: Int, cache: Boolean = true): Keys {
        /**
         * A cached Keys is reused only for the same xpub and window; a grown window rebuilds it.
         */
        if (cache) keys?.let { k ->
            if (k.xpub == watch.xpub && k.window == window) return k
        }
        val addresses = ArrayList<String>(window * 2)
        val places = HashMap<String, Pair<Int, Int>>()
        val scripts = HashMap<String, Pair<Int, Int>>()
        /**
         * Addresses are laid out as all receive positions, then all change positions; the subList
         * arithmetic below relies on this order.
         */
        for (chain in 0 until 2) for (index in 0 until window) {
            val address = watch.address(chain, index)
            addresses.add(address)
            places[address] = chain to index
            scripts[Format.hex(watch.script(chain, index))] = chain to index
        }
        // One part per HALF positions: the receive addresses and the
        // change addresses at the same positions.
        val parts = ArrayList<List<String>>()
        var start = 0
        while (start < window) {
            val end = minOf(start + HALF, window)
            // Example: window 120 gives three parts: positions 0-49, 50-99 and 100-119, with 100,
            // 100 and 40 addresses, receive and change together.
            parts.add(addresses.subList(start, end) + addresses.subList(window + start, window + end))
            start += HALF
        }
        return Keys(watch.xpub, window, addresses, places, scripts, parts).also {
            if (cache) keys = it
        }
    }

    // Example: lookTo 10, receiveIndex 59, changeIndex 3 gives max(40, 10, 60) = 60.
    override fun allowed(wallet: WalletInfo): Int =
        maxOf(AUTO, wallet.lookTo, maxOf(wallet.receiveIndex, wallet.changeIndex) + 1)

    override fun windowOf(wallet: WalletInfo): Int = allowed(wallet)

    private fun key(coin: Unspent) = "${coin.txid}:${coin.vout}"

    // The revision is part of the tag, so one hash read at two revisions counts as two tips.
    private fun at(tipHash: String, revision: Long?) = tipHash + (revision?.let { "/$it" } ?: "")

    private fun scriptFor(address: String): ByteArray =
        try {
            Qrh.scriptForAddress(chain, address.trim())
        } catch (_: Exception) {
            throw EngineError(Problem.Kind.BAD_ADDRESS)
        }

    /** Attribute every coin back, or refuse - never invent a key for a coin
     *  we do not own. */
    private fun placed(utxos: List<Utxo>, keys: Keys): List<Unspent> =
        utxos.map { u ->
            val (chain, index) = keys.scripts[u.script] ?: throw EngineError(Problem.Kind.FOREIGN_OUTPUTS)
            Unspent(u.txid, u.vout, u.amountSat, chain, index, u.height, u.coinbase)
        }

    private inline fun <T> asked(what: () -> T): T =
        try {
            what()
        } catch (err: NodeError) {
            when {
                // Node error codes become engine kinds; any other NodeError passes through
                // unchanged.
                err.code == -3 -> throw EngineError(Problem.Kind.TOO_MANY_COINS, "20000")
                err.code == -2 -> throw EngineError(Problem.Kind.MOVING)
                err.httpStatus == 400 -> throw EngineError(Problem.Kind.OTHER_CHAIN, err.message ?: "")
                else -> throw err
            }
        }

    private class Histories(
        val tip: Int,
        val tips: Set<String>,
        val inBlocks: List<Told>,
        val waiting: Map<String, List<ServerMove>>,
        /** No part came back incomplete. */
        val whole: Boolean,
        /** Confirmed transactions an incomplete part may have cut. */
        val unsure: Set<String>,
    )

    private class Told(val txid: String, val height: Int, val lines: MutableList<ServerMove> = ArrayList())

    companion object {
        /** Addresses of each chain read at the least. */
        const val AUTO = 40

        /** Addresses of each chain per history request. */
        const val HALF = 50

        /** The server's ceiling on history lines, by default. */
        const val MAX_LINES = 2000

        /** The time budget of one fetch. */
        const val AGAIN_MILLIS = 90_000L

        /** How long the server may take to validate a spend, by default. */
        const val CHECK_MILLIS = 20_000L

        /** Laps spent taking a reading before saying MOVING instead. */
        const val TRIES = 3

        /** The floor a deliver() lap never drops below, by default. */
        const val MIN_QUESTION_MILLIS = 10_000L
    }
}
