package org.caltarex.sdk

import java.math.BigInteger
import org.caltarex.sdk.crypto.Address
import org.caltarex.sdk.crypto.Bytes
import org.caltarex.sdk.crypto.Hd
import org.caltarex.sdk.crypto.Mnemonic
import org.caltarex.sdk.crypto.Secp256k1
import org.caltarex.sdk.tx.SignedTx
import org.caltarex.sdk.tx.UnsignedTx

/**
 * A convenience wrapper around a secp256k1 private key: derive it from a mnemonic
 * or seed (default path `m/0/0/0`); sign hashes and unsigned transactions; and
 * read its keys/address.
 */
class Account private constructor(private val priv: ByteArray) {
    private val d = BigInteger(1, priv)

    /** secp256k1 public key, hex. */
    val publicKeyHex: String = Bytes.toHex(Secp256k1.publicKey(d))

    /** Address derived from the public key. */
    val address: String = Address.fromPublicKey(Secp256k1.publicKey(d))

    /** Checksummed display form of [address]. */
    val checksumAddress: String = Address.toChecksum(address)

    /** Raw private key, hex. Handle with care. */
    val privateKeyHex get() = Bytes.toHex(priv)

    /** Sign a signing hash (hex) → signature. */
    fun sign(hashHex: String): String =
        Secp256k1.sign(Bytes.fromHex(hashHex), d)

    /** Verify a base64 signature against a hash (hex). */
    fun verify(hashHex: String, signatureBase64: String): Boolean =
        Secp256k1.verifyHash(hashHex, signatureBase64, publicKeyHex)

    /** Sign an unsigned transaction (the sender must be this account). */
    fun signTx(tx: UnsignedTx): SignedTx {
        require(tx.senderAddress == address) {
            "tx sender ${tx.senderAddress} is not this account ($address)"
        }
        return tx.withSignature(sign(tx.hash()), publicKeyHex)
    }

    override fun toString() = "Account($checksumAddress)"

    companion object {
        /**
         * Derive an account from a mnemonic at the default path `m/0/0/0`,
         * with an optional passphrase (empty by default).
         */
        @JvmStatic
        @JvmOverloads
        fun fromMnemonic(mnemonic: String, passphrase: String = ""): Account {
            require(Mnemonic.validate(mnemonic)) {
                "invalid mnemonic (unknown word or bad checksum)"
            }
            return fromSeed(Mnemonic.toSeed(mnemonic, passphrase))
        }

        /** Derive from a raw seed at a path (default `m/0/0/0`). */
        @JvmStatic
        @JvmOverloads
        fun fromSeed(seed: ByteArray, path: String = "m/0/0/0"): Account {
            val key = Hd.derivePath(seed, path)
            return Account(key.priv)
        }

        /** Build from a hex-encoded secp256k1 private key. */
        @JvmStatic
        fun fromPrivateKey(privateKeyHex: String): Account {
            require(Secp256k1.isValidPrivateKey(privateKeyHex)) {
                "invalid secp256k1 private key"
            }
            return Account(Bytes.fromHex(privateKeyHex))
        }

        /** Generate a fresh account from a random private key. */
        @JvmStatic
        fun random(): Account = Account(Secp256k1.randomPrivateKey())
    }
}
