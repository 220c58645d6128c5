package org.caltarex.sdk

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.caltarex.jz.OTHER
import org.caltarex.jz.RICH
import org.caltarex.jz.RICH_KEY
import org.caltarex.sdk.client.CaltarexClient
import org.caltarex.sdk.client.Helpers
import org.caltarex.sdk.client.NonceMismatchException
import org.caltarex.sdk.client.PageQuery
import org.caltarex.sdk.client.TxListQuery
import org.caltarex.sdk.client.TxRejectedException
import org.caltarex.sdk.client.coroutines.sendAndWaitAsync
import org.caltarex.sdk.client.coroutines.waitForFinalityAsync
import org.caltarex.sdk.rpc.CaltarexRpc
import org.caltarex.sdk.tx.TxBuilder
import org.caltarex.sdk.tx.UnsignedTx
import org.caltarex.stub.Chain
import org.caltarex.stub.StubNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The SDK as a library: its REST and JSON-RPC clients and send-and-wait helpers against the stand-in node. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SdkLibraryTest {
    /**
     * The key behind RICH: setup builds each transaction from RICH and signs it with this account.
     */
    private val rich = Account.fromPrivateKey(RICH_KEY)
    /**
     * A fresh account funded at genesis, so the send test starts at nonce 0 from a known balance.
     */
    private val spender = Account.random()
    /**
     * Balances are in units of 10^-8 JNZ: 10,000 JNZ for RICH and 2,100 for the spender. A block
     * comes every 200 ms, and with no bundle the node keeps no log or VERSION file.
     */
    private val node = StubNode(Chain("caltarex", 200, mapOf(RICH to 10_000_00000000L, spender.address to 2100_00000000L), null)).start()
    private val client = CaltarexClient(node.url)
    private val rpc = CaltarexRpc(node.url)
    /**
     * A random key, registered only by setup, so no validator already on the chain can match it.
     */
    private val validatorKey = Account.random().publicKeyHex

    // What the reads find: a transfer, a token and a validator, sent by RICH and final.
    private val transfer = sendAndWait(TxBuilder.transfer(RICH, OTHER, "2.5", rpc.getNonce(RICH), data = "rent"))
    /**
     * Each call reads the nonce again; because the previous send waited for finality, it returns 1
     * here and 2 below.
     */
    private val token = sendAndWait(TxBuilder.Token.create(RICH, "GLD", "Gold", rpc.getNonce(RICH), 2, cap = 1000, amount = 100))
    private val registration = sendAndWait(TxBuilder.registerValidator(RICH, validatorKey, rpc.getNonce(RICH)))

    /**
     * Signs as RICH and blocks for up to 10 s until the transaction is final, returning its record
     * with hash and block data.
     */
    private fun sendAndWait(tx: UnsignedTx) = Helpers.sendAndWait(rpc, rich.signTx(tx), timeoutMs = 10_000)

    @AfterAll
    fun stop() = node.stop()

    @Test
    fun `the REST client reads the chain's own records`() {
        assertEquals("caltarex", client.info().networkId)
        assertEquals(client.info().version, client.version().version)
        // At least 3, because other tests may add transactions before this one runs.
        assertTrue(client.uptime() > 0 && client.explorerInfo().transactionsCount >= 3)
        // 10,000 JNZ less 2.5 sent, the 0.01 transfer fee, the exact 5 token fee, the 2,000
        // deposit and the exact 3 validator fee leaves 7,989.49. compareTo ignores the scale,
        // which equals would compare.
        assertEquals(0, BigDecimal("7989.49").compareTo(client.balance(RICH)))
        // The three setup transactions took nonces 0, 1 and 2.
        assertEquals(3, client.nonce(RICH))
        assertTrue(client.validateAddress(OTHER))
        assertFalse(client.validateAddress("0x12"))
        assertEquals(OTHER, client.receipt(transfer.hash)!!.results.single().to)

        assertEquals("rent", client.transfers[transfer.hash]!!.data)
        // Filtering by RICH returns only the transfer, because token and validator transactions
        // are listed through their own collections.
        assertEquals(listOf(transfer.hash), client.transfers.list(TxListQuery(address = RICH)).list.map { it.hash })
        val created = client.tokenTxs.list(TxListQuery(tokenId = token.hash)).list.single()
        assertEquals(TokenOp.CREATE to "GLD", created.op to created.symbol)
        assertEquals(validatorKey, client.validatorTxs[registration.hash]!!.validatorKey)
        assertEquals(registration.blockHash, client.validatorTxs.list(TxListQuery(nodeKey = validatorKey)).list.single().blockHash)
        assertEquals(0, client.rewards.list().total)

        // A page of size 1 gives the newest main block; the next steps walk back to its
        // predecessor and forward again.
        val newest = client.blocks.main.list(PageQuery(size = 1)).list.single()
        val previous = client.blocks.main.previous(newest.hash)!!
        assertEquals(newest.height - 1, previous.height)
        assertEquals(newest, client.blocks.main.next(previous.hash))
        assertEquals(newest, client.blocks.main.get(newest.hash))
        val genesis = client.blocks.genesis.list().list.single()
        // Genesis counts one validator, the node's own; setup registered another only later.
        assertEquals(0L to 1, genesis.height to genesis.validatorsCount)

        assertTrue(client.validators.list().list.any { it.nodeKey == validatorKey && it.address == RICH })
        assertTrue(client.validators.active().list.any { it.nodeKey == validatorKey })
        assertTrue(client.validators.view().list.any { it.publicKey == validatorKey })
        val gold = client.tokens.get(token.hash)!!
        // The cap and amount come back as they were given, as whole base units not scaled by the 2
        // decimals.
        assertEquals(Triple(BigInteger("100"), BigInteger("1000"), RICH), Triple(gold.totalSupply, gold.cap, gold.issuer))
        assertEquals(listOf(gold), client.tokens.list().list)
        assertEquals(RICH, client.tokens.holders(token.hash).list.single().holder)
        assertEquals(BigInteger("100"), client.tokens.balancesOf(RICH).list.single().balance)
    }

    @Test
    fun `typed JSON-RPC reads every member`() {
        assertTrue(rpc.methods().any { it.name == "caltarex_getStats" && it.params.isEmpty() })
        assertEquals("caltarex", rpc.info.chainId)
        assertEquals(0, BigDecimal(2000).compareTo(rpc.chainSpec.validatorDeposit))
        // The node's own validator and setup's make 2, and the send test may already have added
        // one more.
        assertTrue(rpc.stats.validatorsCount >= 2)
        // With 100-block epochs and 200 ms slots, the index stays 0 until height 100, about 20 s
        // after start.
        assertEquals(0L, rpc.epoch.index)
        assertEquals(rpc.getBalance(RICH), rpc.getAccount(RICH).balance)
        assertEquals(3, rpc.getNonce(RICH))
        assertEquals(token.hash, rpc.getTokenBalances(RICH).list.single().tokenId)
        // Newest first, the reverse of the order in which setup sent them.
        assertEquals(listOf(registration.hash, token.hash, transfer.hash), rpc.getTransactionsByAddress(RICH).page.list.map { it.hash })
        assertEquals(transfer.blockHeight, rpc.getTransactionByHash(transfer.hash).blockHeight)
        // The transaction is already final, so this returns without waiting out the 1 s.
        assertTrue(rpc.waitForFinality(token.hash, 1_000).isFinal)
        assertEquals("exact", rpc.estimateFee("tokenCreate").rule)
        assertTrue(rpc.tip.height >= registration.blockHeight!!)

        val h = transfer.blockHeight!!
        // Each setup send waited for finality before the next, so the transfer's block holds it
        // alone.
        val block = rpc.getBlockByNumber(h, true)
        assertEquals(listOf(transfer.hash), block.transactions!!.map { it.hash })
        assertEquals(block.hash, rpc.getBlockByHash(block.hash).hash)
        // h is at least 1 because genesis holds no transactions, so h - 1 is a valid height; the
        // range includes both ends.
        assertEquals(listOf(h - 1, h), rpc.getBlocks(h - 1, h).map { it.height })

        assertEquals("GLD", rpc.getToken(token.hash).symbol)
        assertEquals(listOf(token.hash), rpc.listTokens().list.map { it.tokenId })
        assertEquals(RICH, rpc.getTokenHolders(token.hash).list.single().holder)
        assertTrue(rpc.listValidators().list.any { it.key == validatorKey })
        assertTrue(rpc.activeValidators.any { it.key == validatorKey })
        assertEquals(RICH, rpc.getValidator(validatorKey).walletAddress)
    }

    @Test
    fun `send and wait over REST or JSON-RPC, blocking or as coroutines, end FINAL`() {
        val from = spender.address
        val key = Account.random().publicKeyHex
        // Nonces 0, 1 and 2 are written out because the spender is fresh and each step waits for
        // finality before the next.
        val registered = Helpers.sendAndWait(client, spender.signTx(TxBuilder.registerValidator(from, key, 0)), timeoutMs = 10_000)
        // Submitted over JSON-RPC through submitVia, but waited for through the REST client.
        val exited = runBlocking { sendAndWaitAsync(client, spender.signTx(TxBuilder.exitValidator(from, key, 1)), submitVia = rpc, timeoutMs = 10_000) }
        // Sent in the raw JSON-RPC form and then only waited for.
        val raw = rpc.sendRawTransaction(TxType.TRANSFER, spender.signTx(TxBuilder.transfer(from, OTHER, "1", 2)).toRpcParams())
        val moved = runBlocking { waitForFinalityAsync(rpc, raw.hash, 10_000) }

        assertTrue(registered.isFinal && exited.isFinal && moved.isFinal)
        assertEquals(true, rpc.getValidator(key).exited)
        // 2,100 less the 2,000 deposit, the 3 registration fee, 0.01 to exit, 1 sent and its 0.01
        // fee leaves 95.98, so the deposit has not come back after the exit.
        assertEquals(0, BigDecimal("95.98").compareTo(client.balance(from)))
    }

    @Test
    fun `an unknown block or transaction over REST is null`() {
        // A 64-hex-digit value that no block or transaction has.
        val unknown = "ab".repeat(32)
        assertNull(client.blocks.main.get(unknown))
        assertNull(client.transfers[unknown])
        assertNull(client.receipt(unknown))
    }

    @Test
    fun `closing a client leaves a caller's shared HTTP client open`() {
        // Owned by the test: each client is given it and closed, and its dispatcher must still be
        // running afterwards.
        val shared = okhttp3.OkHttpClient()
        CaltarexClient(node.url, shared).close()
        CaltarexRpc(node.url, shared).close()
        assertFalse(shared.dispatcher.executorService.isShutdown)
    }

    @Test
    fun `a refused transaction over JSON-RPC raises the SDK's typed exception`() {
        // RICH is at nonce 3 after setup, so reusing 0 is refused with got 0 and expected 3.
        val stale = assertThrows(NonceMismatchException::class.java) { rpc.send(rich.signTx(TxBuilder.transfer(RICH, OTHER, "1", 0))) }
        assertEquals(0L to 3L, stale.got to stale.expected)
        // A fresh account's nonce 0 is correct, so its transfer is turned down only because the
        // account has no balance.
        val stranger = Account.random()
        val poor = assertThrows(TxRejectedException::class.java) {
            rpc.send(stranger.signTx(TxBuilder.transfer(stranger.address, OTHER, "1", 0)))
        }
        assertEquals("INSUFFICIENT_FUNDS", poor.type)
    }
}
