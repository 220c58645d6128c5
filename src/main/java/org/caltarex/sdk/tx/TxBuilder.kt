/*
 * Builds unsigned transactions for plain transfers, validator registration and exit, and token
 * operations, rejecting bad arguments with IllegalArgumentException from require. Each public
 * builder first sends sender, nonce and fee through base, then adds its own checks and builds a
 * fields object. The same checked values go into a matching Payloads call, so the fields and the
 * payload carry identical normalised strings. Token builders share tokenTx, which fixes the type
 * to TOKEN. Timestamp and network id are passed through unchecked.
 */
package org.caltarex.sdk.tx

import java.math.BigInteger

import org.caltarex.sdk.Amounts
import org.caltarex.sdk.Caltarex
import org.caltarex.sdk.TokenOp
import org.caltarex.sdk.TxType
import org.caltarex.sdk.crypto.Address
import org.caltarex.sdk.crypto.Bytes

/**
 * Build transactions inside the consensus rules: amounts canonicalised and
 * bounds-checked, recipients/addresses shape-checked. The transaction is
 * returned UNSIGNED.
 *
 * Nonces are always passed in explicitly; the timestamp defaults to the current
 * wall-clock time and the network id defaults to "caltarex".
 */
object TxBuilder {

    /**
     * Normalises the fee before checking it, so the floor comparison and the stored fee use the
     * same canonical string. The fee is checked before the nonce, so a call with both wrong
     * reports the fee. Whatever Address.normalize throws for a bad sender propagates unchanged.
     */
    private fun base(from: String, nonce: Long, fee: Any): Base {
        val f = Amounts.normalize(fee)
        require(Amounts.isValid(f) && Amounts.compare(f, Caltarex.MIN_FEE) >= 0) { "fee must be a decimal ≥ 0.01, got $f" }
        require(nonce >= 0L) { "nonce must be a non-negative integer, got $nonce" }
        return Base(Address.normalize(from), f, nonce)
    }

    /**
     * Holds the already-checked sender, normalised fee and nonce so each builder reuses them
     * without checking again.
     */
    private class Base(val from: String, val fee: String, val nonce: Long)

    /**
     * A plain JNZ transfer. Amount floor: ≥ 0.1 JNZ, or any amount when carrying
     * a memo (≤ 256 bytes UTF-8).
     */
    @JvmStatic
    @JvmOverloads
    fun transfer(
        from: String,
        to: String,
        amount: Any,
        nonce: Long,
        data: String? = null,
        fee: Any = Caltarex.MIN_FEE,
        timestamp: Long = System.currentTimeMillis(),
        networkId: String = Caltarex.NETWORK_ID,
    ): UnsignedTx {
        val b = base(from, nonce, fee)
        val amt = Amounts.normalize(amount)
        /**
         * Only rejects malformed or negative amounts, so zero passes here. The memo-less floor is
         * enforced further down.
         */
        require(Amounts.isValid(amt) && !amt.startsWith("-")) { "amount must be a decimal with ≤ 8 fractional digits, got $amt" }
        /**
         * Null and empty data both count as no memo, so an empty string cannot be used to skip the
         * amount floor.
         */
        val memo = if (!data.isNullOrEmpty()) data else null
        /**
         * The limit counts encoded bytes, not characters, so 100 three-byte characters make 300
         * bytes and fail.
         */
        memo?.let { require(Bytes.utf8(it).size <= Caltarex.MAX_MEMO_BYTES) { "memo exceeds 256 UTF-8 bytes" } }
        /**
         * With a non-empty memo, any non-negative amount is allowed, including zero.
         */
        if (memo == null) require(Amounts.compare(amt, Caltarex.MIN_TRANSFER) >= 0) {
            "amount must be ≥ 0.1 unless the transfer carries a memo"
        }
        /**
         * The payload reads the recipient back from fields, so it gets the normalised address
         * rather than the raw argument.
         */
        val fields = TransferFields(amt, Address.normalize(to), memo)
        return UnsignedTx(
            type = TxType.TRANSFER, timestamp = timestamp, fee = b.fee, nonce = b.nonce, senderAddress = b.from,
            fields = fields, payload = Payloads.transfer(amt, fields.recipientAddress, memo),
            networkId = networkId,
        )
    }

    /**
     * Requires exactly 66 hex characters, starting with 02 or 03 (the compressed-point prefixes),
     * in any letter case.
     */
    private val KEY_RE = Regex("^0[23][0-9a-fA-F]{64}$")

    /** Register a validator; the deposit must be exactly 2000 and the fee exactly 3. */
    @JvmStatic
    @JvmOverloads
    fun registerValidator(
        from: String,
        validatorKey: String,
        nonce: Long,
        amount: Any = Caltarex.VALIDATOR_DEPOSIT,
        fee: Any = Caltarex.VALIDATOR_FEE,
        timestamp: Long = System.currentTimeMillis(),
        networkId: String = Caltarex.NETWORK_ID,
    ): UnsignedTx {
        val b = base(from, nonce, fee)
        // Beyond the floor that base applies, the fee must equal VALIDATOR_FEE exactly, so a
        // larger fee is also rejected.
        require(Amounts.compare(b.fee, Caltarex.VALIDATOR_FEE) == 0) { "validator registration fee must be exactly 3" }
        val amt = Amounts.normalize(amount)
        // The deposit is not passed through isValid. It only has to compare equal to
        // VALIDATOR_DEPOSIT after normalisation.
        require(Amounts.compare(amt, Caltarex.VALIDATOR_DEPOSIT) == 0) { "validator deposit must be exactly 2000" }
        // checkKey returns the key in lower case, so both fields and payload carry the lowercase
        // form.
        val fields = RegisterValidatorFields(amt, checkKey(validatorKey))
        return UnsignedTx(
            type = TxType.REGISTER_VALIDATOR, timestamp = timestamp, fee = b.fee, nonce = b.nonce, senderAddress = b.from,
            fields = fields, payload = Payloads.registerValidator(amt, fields.validatorKey),
            networkId = networkId,
        )
    }

    /** Request a validator exit. */
    @JvmStatic
    @JvmOverloads
    fun exitValidator(
        from: String,
        validatorKey: String,
        nonce: Long,
        fee: Any = Caltarex.MIN_FEE,
        timestamp: Long = System.currentTimeMillis(),
        networkId: String = Caltarex.NETWORK_ID,
    ): UnsignedTx {
        // Exit carries no amount; only the base checks and the key shape are applied.
        val b = base(from, nonce, fee)
        val fields = ExitValidatorFields(checkKey(validatorKey))
        return UnsignedTx(
            type = TxType.EXIT_VALIDATOR, timestamp = timestamp, fee = b.fee, nonce = b.nonce, senderAddress = b.from,
            fields = fields, payload = Payloads.exitValidator(fields.validatorKey),
            networkId = networkId,
        )
    }

    /** Token sub-builders. Amounts/caps are in base units. */
    object Token {
        /**
         * The fee must equal TOKEN_CREATE_FEE exactly, and decimals must lie in 0..18 inclusive.
         * Symbol and name are checked for blankness, then trimmed, so " ABC " is stored as "ABC".
         * A null cap or amount stays null and reaches the payload as null.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            from: String,
            symbol: String,
            name: String,
            nonce: Long,
            decimals: Int = 0,
            cap: Any? = null,
            amount: Any? = null,
            fee: Any = Caltarex.TOKEN_CREATE_FEE,
            timestamp: Long = System.currentTimeMillis(),
            networkId: String = Caltarex.NETWORK_ID,
        ): UnsignedTx {
            val b = base(from, nonce, fee)
            require(Amounts.compare(b.fee, Caltarex.TOKEN_CREATE_FEE) == 0) { "token create fee must be exactly 5" }
            require(decimals in 0..18) { "decimals must be 0–18" }
            require(symbol.isNotBlank() && name.isNotBlank()) { "symbol and name are required" }
            val f = TokenFields(TokenOp.CREATE, symbol = symbol.trim(), name = name.trim(), decimals = decimals,
                cap = cap?.let { units(it, "cap") }, amount = amount?.let { units(it, "amount") })
            return tokenTx(b, f, timestamp, networkId)
        }

        /**
         * When no recipient is given it stays null rather than defaulting to the sender.
         */
        @JvmStatic
        @JvmOverloads
        fun mint(from: String, tokenId: String, amount: Any, nonce: Long, recipient: String? = null,
                 fee: Any = Caltarex.MIN_FEE, timestamp: Long = System.currentTimeMillis(),
                 networkId: String = Caltarex.NETWORK_ID): UnsignedTx {
            val b = base(from, nonce, fee)
            val f = TokenFields(TokenOp.MINT, tokenId = checkTokenId(tokenId), amount = units(amount, "amount"),
                recipient = recipient?.let(Address::normalize))
            return tokenTx(b, f, timestamp, networkId)
        }

        /**
         * Burn carries only a token id and an amount.
         */
        @JvmStatic
        @JvmOverloads
        fun burn(from: String, tokenId: String, amount: Any, nonce: Long, fee: Any = Caltarex.MIN_FEE,
                 timestamp: Long = System.currentTimeMillis(), networkId: String = Caltarex.NETWORK_ID): UnsignedTx =
            tokenTx(base(from, nonce, fee), TokenFields(TokenOp.BURN, tokenId = checkTokenId(tokenId),
                amount = units(amount, "amount")), timestamp, networkId)

        /**
         * Unlike create, the cap here is required and goes through the same base-unit check.
         */
        @JvmStatic
        @JvmOverloads
        fun setCap(from: String, tokenId: String, cap: Any, nonce: Long, fee: Any = Caltarex.MIN_FEE,
                   timestamp: Long = System.currentTimeMillis(), networkId: String = Caltarex.NETWORK_ID): UnsignedTx =
            tokenTx(base(from, nonce, fee), TokenFields(TokenOp.SETCAP, tokenId = checkTokenId(tokenId),
                cap = units(cap, "cap")), timestamp, networkId)

        /**
         * The parameter order is amount, recipient, nonce, which differs from the top-level
         * transfer's to, amount, nonce.
         */
        @JvmStatic
        @JvmOverloads
        fun transfer(from: String, tokenId: String, amount: Any, recipient: String, nonce: Long,
                     fee: Any = Caltarex.MIN_FEE, timestamp: Long = System.currentTimeMillis(),
                     networkId: String = Caltarex.NETWORK_ID): UnsignedTx =
            tokenTx(base(from, nonce, fee), TokenFields(TokenOp.TRANSFER, tokenId = checkTokenId(tokenId),
                amount = units(amount, "amount"), recipient = Address.normalize(recipient)), timestamp, networkId)

        /** Escape hatch: prebuilt token fields. */
        @JvmStatic
        @JvmOverloads
        fun raw(from: String, fields: TokenFields, nonce: Long,
                fee: Any = if (fields.op == TokenOp.CREATE) Caltarex.TOKEN_CREATE_FEE else Caltarex.MIN_FEE,
                timestamp: Long = System.currentTimeMillis(), networkId: String = Caltarex.NETWORK_ID): UnsignedTx =
            tokenTx(base(from, nonce, fee), fields, timestamp, networkId)
    }

    /**
     * Passes every TokenFields slot, nulls included, to Payloads.token along with the operation's
     * code.
     */
    private fun tokenTx(b: Base, f: TokenFields, timestamp: Long, networkId: String) = UnsignedTx(
        type = TxType.TOKEN, timestamp = timestamp, fee = b.fee, nonce = b.nonce, senderAddress = b.from,
        fields = f,
        payload = Payloads.token(f.op.code, f.tokenId, f.symbol, f.name, f.decimals, f.cap, f.amount, f.recipient),
        networkId = networkId,
    )

    /**
     * Requires exactly 64 hex characters in any case; checkTokenId lowercases them afterwards.
     */
    private val TOKEN_ID_RE = Regex("^[0-9a-fA-F]{64}$")

    /**
     * An Int 42 becomes "42", and a string " 42 " becomes "42". A Double 3.0 becomes "3.0" and
     * fails, as do "-5", "1.5" and "1e3".
     */
    private fun units(v: Any, what: String): String {
        // Integer types are used as-is; anything else is trimmed before validation.
        val s = if (v is BigInteger || v is Long || v is Int) v.toString() else v.toString().trim()
        // The + requires at least one digit, so an empty or all-space value fails. Leading zeros
        // such as "007" pass and are kept as given.
        require(Regex("^\\d+$").matches(s)) { "$what must be a non-negative integer of base units, got $v" }
        return s
    }

    private fun checkTokenId(id: String): String {
        require(TOKEN_ID_RE.matches(id)) { "tokenId must be a 64-hex transaction hash" }
        // Lowercasing makes ids that differ only in letter case produce identical fields and
        // payloads.
        return id.lowercase()
    }

    private fun checkKey(key: String): String {
        // Only the shape is checked here, not whether the hex encodes a valid curve point.
        require(KEY_RE.matches(key)) { "validatorKey must be a compressed secp256k1 public key (66 hex chars)" }
        return key.lowercase()
    }
}
