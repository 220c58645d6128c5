/*
 * Exposes the node's JSON-RPC methods as typed Kotlin calls, all routed through the inherited call
 * from RpcTransport. Each member builds a params map of raw camelCase keys, makes one call with a
 * fixed method name, and turns the JSON result into a view type through that type's from factory.
 * Paged endpoints add their paging fields through PageParams.params, and list endpoints map each
 * array element the same way. Nothing is cached, so every member, including the properties, makes
 * a fresh request each time it is used.
 */
package org.caltarex.sdk.rpc

import java.math.BigDecimal
import org.caltarex.sdk.TxType
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.client.Token
import org.caltarex.sdk.client.TokenBalance
import org.caltarex.sdk.tx.SignedTx

/**
 * JSON-RPC method surface of the Caltarex node, built over [RpcTransport]. Parameter/result keys
 * stay raw camelCase JSON as the node sends them.
 */
abstract class RpcMethods : RpcTransport {

    // -- discovery / node / network --
    /** Registry of the node's RPC methods. */
    fun methods(): List<RpcMethodSpec> = JsonUtil.reqArr(call("caltarex_methods")).map(RpcMethodSpec::from)

    /**
     * These properties have custom getters, so each read makes a new RPC call; store the value in
     * a local if it is used more than once.
     */
    val info: NodeInfoView get() = NodeInfoView.from(call("caltarex_getInfo"))
    val chainSpec: ChainSpecView get() = ChainSpecView.from(call("caltarex_getChainSpec"))
    val stats: StatsView get() = StatsView.from(call("caltarex_getStats"))
    val epoch: EpochView get() = EpochView.from(call("caltarex_getEpoch"))

    // -- accounts --
    fun getAccount(address: String): AccountView =
        AccountView.from(call("caltarex_getAccount", mapOf("address" to address)))

    /**
     * The balance is parsed with JsonUtil.dec into a BigDecimal, so amounts are not rounded
     * through floating point.
     */
    fun getBalance(address: String): BigDecimal =
        JsonUtil.dec(call("caltarex_getBalance", mapOf("address" to address)))

    /**
     * The nonce is read as a Long from the raw result.
     */
    fun getNonce(address: String): Long =
        JsonUtil.long(call("caltarex_getNonce", mapOf("address" to address)))

    /**
     * JvmOverloads generates a Java overload without p, which falls back to a default
     * PageParams(); p.params folds the address entry into the paging params.
     */
    @JvmOverloads
    fun getTokenBalances(address: String, p: PageParams = PageParams()): RpcPage<TokenBalance> =
        RpcPage.from(call("caltarex_getTokenBalances", p.params(mapOf("address" to address))), TokenBalance::from)

    /**
     * Unlike the other paged calls, this returns AddressTransactions rather than an RpcPage.
     */
    @JvmOverloads
    fun getTransactionsByAddress(address: String, p: PageParams = PageParams()): AddressTransactions =
        AddressTransactions.from(call("caltarex_getTransactionsByAddress", p.params(mapOf("address" to address))))

    // -- transactions: send --
    /** Submits a signed tx using the RPC method and params it carries. */
    fun send(tx: SignedTx): SendResult = SendResult.from(call(tx.rpcMethod, tx.toRpcParams()))

    /**
     * The body map is sent unchanged as the params, so the caller must use the node's key names.
     */
    fun sendTransfer(body: Map<String, Any?>): SendResult =
        SendResult.from(call("caltarex_sendTransfer", body))

    fun sendToken(body: Map<String, Any?>): SendResult =
        SendResult.from(call("caltarex_sendToken", body))

    fun sendRegisterValidator(body: Map<String, Any?>): SendResult =
        SendResult.from(call("caltarex_sendRegisterValidator", body))

    /**
     * This follows the same pattern as the other send helpers.
     */
    fun sendExitValidator(body: Map<String, Any?>): SendResult =
        SendResult.from(call("caltarex_sendExitValidator", body))

    /** Low-level: submit raw named-fields tx JSON + envelope type. */
    fun sendRawTransaction(type: TxType, tx: Map<String, Any?>): SendResult =
        SendResult.from(call("caltarex_sendRawTransaction", mapOf("type" to type.wireName, "tx" to tx)))

    // -- transactions: read --
    fun getTransactionByHash(hash: String): TxView =
        TxView.from(call("caltarex_getTransactionByHash", mapOf("hash" to hash)))

    /** Asks the node to wait for finality of the tx, up to timeoutMs. */
    @JvmOverloads
    fun waitForFinality(hash: String, timeoutMs: Long = 30_000): TxView =
        TxView.from(call("caltarex_waitForFinality", mapOf("hash" to hash, "timeoutMs" to timeoutMs)))

    /**
     * The kind string is passed through without any checking.
     */
    fun estimateFee(kind: String): FeeEstimate =
        FeeEstimate.from(call("caltarex_estimateFee", mapOf("kind" to kind)))

    // -- blocks --
    val tip: BlockView get() = BlockView.from(call("caltarex_getTip"))

    /**
     * includeTransactions is always sent, as false unless the caller sets it.
     */
    @JvmOverloads
    fun getBlockByNumber(height: Long, includeTransactions: Boolean = false): BlockView =
        BlockView.from(call("caltarex_getBlockByNumber", mapOf("height" to height, "includeTransactions" to includeTransactions)))

    @JvmOverloads
    fun getBlockByHash(hash: String, includeTransactions: Boolean = false): BlockView =
        BlockView.from(call("caltarex_getBlockByHash", mapOf("hash" to hash, "includeTransactions" to includeTransactions)))

    /**
     * Both bounds are sent as given, and each element of the returned array becomes a BlockView.
     */
    @JvmOverloads
    fun getBlocks(fromHeight: Long, toHeight: Long, includeTransactions: Boolean = false): List<BlockView> =
        JsonUtil.reqArr(call("caltarex_getBlocks", mapOf("fromHeight" to fromHeight, "toHeight" to toHeight, "includeTransactions" to includeTransactions)))
            .map(BlockView::from)

    // -- tokens --
    fun getToken(tokenId: String): Token =
        Token.from(call("caltarex_getToken", mapOf("tokenId" to tokenId)))

    /**
     * params() is called with no extra map because this list needs no filter key.
     */
    @JvmOverloads
    fun listTokens(p: PageParams = PageParams()): RpcPage<Token> =
        RpcPage.from(call("caltarex_listTokens", p.params()), Token::from)

    /**
     * The tokenId entry is combined with the paging params.
     */
    @JvmOverloads
    fun getTokenHolders(tokenId: String, p: PageParams = PageParams()): RpcPage<TokenBalance> =
        RpcPage.from(call("caltarex_getTokenHolders", p.params(mapOf("tokenId" to tokenId))), TokenBalance::from)

    // -- validators --
    @JvmOverloads
    fun listValidators(p: PageParams = PageParams()): RpcPage<ValidatorInfo> =
        RpcPage.from(call("caltarex_listValidators", p.params()), ValidatorInfo::from)

    /**
     * This getter is unpaged and makes a new call on every read, unlike listValidators.
     */
    val activeValidators: List<ValidatorInfo>
        get() = JsonUtil.reqArr(call("caltarex_getActiveValidators")).map(ValidatorInfo::from)

    /**
     * The lookup value is sent under the "key" param.
     */
    fun getValidator(key: String): ValidatorInfo =
        ValidatorInfo.from(call("caltarex_getValidator", mapOf("key" to key)))
}
