/*
 * Checks a distribution against recorded test data. First, each file listed in a SHA256SUMS
 * manifest is hashed and compared with its digest. Then one JSON vector file drives HD derivation,
 * address checksums, amount scaling, six transaction builds with signing, and a vault decryption.
 * Each check runs inside record, so a failure inside one check becomes a failed CheckResult and
 * later checks still run. All input comes through read, and the raw-key signer and hd object are
 * parsed once and shared by every transaction check.
 */
package org.caltarex.jz.sdk

import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.api.CheckResult
import org.caltarex.jz.api.VectorsCheck
import org.caltarex.sdk.Account
import org.caltarex.sdk.Amounts
import org.caltarex.sdk.Caltarex
import org.caltarex.sdk.SpecVersion
import org.caltarex.sdk.crypto.Address
import org.caltarex.sdk.crypto.Bytes
import org.caltarex.sdk.crypto.Hashes
import org.caltarex.sdk.crypto.Hd
import org.caltarex.sdk.crypto.Mnemonic
import org.caltarex.sdk.crypto.Secp256k1
import org.caltarex.sdk.tx.TxBuilder
import org.caltarex.sdk.tx.UnsignedTx
import org.caltarex.sdk.vault.Vault
import org.caltarex.sdk.vault.VaultBlob

/**
 * Re-runs the wallet parity vectors and the checksum manifest against the JVM crypto.
 * Without a dir the vectors vendored into the binary are used.
 */
class SdkVectors : VectorsCheck {

    /**
     * A null dir reads the bundled classpath resource under /vectors/ and throws JzException with
     * UNEXPECTED if it is absent. Otherwise the name is resolved against dir, and a missing file
     * surfaces as the IOException from Files.readAllBytes.
     */
    private fun read(dir: String?, name: String): ByteArray = if (dir == null) {
        SdkVectors::class.java.getResourceAsStream("/vectors/$name")?.readBytes()
            ?: throw JzException(ExitCodes.UNEXPECTED, "vectors", "vendored $name missing from the binary")
    } else {
        Files.readAllBytes(Paths.get(dir, name))
    }

    override fun run(dir: String?): List<CheckResult> {
        val out = mutableListOf<CheckResult>()

        // Dist integrity — verify every listed file hashes to its manifest digest.
        val sums = read(dir, "SHA256SUMS").decodeToString().trim().lines()
        // Each manifest line is expected as a digest followed by whitespace and a file name. Any
        // third field is dropped, because destructuring only takes the first two parts.
        for (line in sums) {
            val (sha, name) = line.trim().split(Regex("\\s+"))
            record(out, "checksum $name") {
                // The comparison is exact string equality, so the manifest digest must match
                // Bytes.toHex formatting, letter case included.
                eq(sha, Bytes.toHex(Hashes.sha256(read(dir, name))), name)
            }
        }

        // Parsing and the lookups of hd, rawKey and the signer sit outside record, so malformed
        // JSON or a missing key aborts run with an exception instead of adding a failed result.
        val v = Json.parseToJsonElement(read(dir, "wallet-parity-vectors.json").decodeToString()).jsonObject
        val hd = v["hd"]!!.jsonObject
        val rawKey = v["rawKey"]!!.jsonObject
        val signer = Account.fromPrivateKey(rawKey.string("privHex"))

        record(out, "vectors version + network id") {
            // The content of a primitive is used, so vectorsVersion may be stored as a JSON number
            // or a quoted string.
            eq(SpecVersion.VECTORS, v.string("vectorsVersion").toInt(), "vectorsVersion")
            eq(Caltarex.NETWORK_ID, v.string("networkId"), "networkId")
        }

        // The seed and the derived private key are checked step by step, then Account.fromMnemonic
        // is run independently and must reach the same public key and address.
        record(out, "mnemonic → seed → m/0/0/0 → address") {
            val seed = Hd.mnemonicToSeed(hd.string("mnemonic"), hd.string("passphrase"))
            eq(hd.string("seedHex"), Bytes.toHex(seed), "seed")
            eq(hd.string("privHex"), Bytes.toHex(Hd.deriveDefault(seed).priv), "priv")
            val a = Account.fromMnemonic(hd.string("mnemonic"), hd.string("passphrase"))
            eq(hd.string("pubHex"), a.publicKeyHex, "pub")
            eq(hd.string("address"), a.address, "address")
            if (!Mnemonic.validate(hd.string("mnemonic"))) throw AssertionError("mnemonic invalid")
            // Converting the words to entropy and back must reproduce the identical mnemonic
            // string.
            eq(hd.string("mnemonic"), Mnemonic.fromEntropy(Mnemonic.toEntropy(hd.string("mnemonic"))), "entropy round trip")
        }

        record(out, "raw key → address") {
            eq(rawKey.string("pubHex"), signer.publicKeyHex, "pub")
            eq(rawKey.string("address"), signer.address, "address")
        }

        record(out, "EIP-55 overlay") {
            for (e in v["addresses"]!!.jsonArray) {
                val o = e.jsonObject
                // The lowercase form is checksummed and compared, and the expected checksum form
                // must then validate on its own.
                eq(o.string("checksum"), Address.toChecksum(o.string("lower")), o.string("lower"))
                if (!Address.isChecksumValid(o.string("checksum"))) throw AssertionError("checksum invalid ${o.string("checksum")}")
            }
        }

        record(out, "scaled amounts") {
            for (e in v["scaled"]!!.jsonArray) {
                val o = e.jsonObject
                // The input string is used as the label, so a failure names the entry. The first
                // mismatching entry ends this check without testing the rest.
                eq(o.long("out"), Amounts.toScaledLong(o.string("in")), o.string("in"))
            }
        }

        tx(v, signer, hd, out, "transferTx") {
            TxBuilder.transfer(it.string("senderAddress"), it.string("recipientAddress"), it.string("amount"),
                it.long("nonce"), it.string("data"), it.string("fee"), it.long("timestamp"))
        }
        // The data argument is omitted, so the builder's default for it is what the vector's hash
        // and signature must match.
        tx(v, signer, hd, out, "transferNoMemoTx") {
            TxBuilder.transfer(it.string("senderAddress"), it.string("recipientAddress"), it.string("amount"),
                it.long("nonce"), fee = it.string("fee"), timestamp = it.long("timestamp"))
        }
        tx(v, signer, hd, out, "promoterTx") {
            TxBuilder.registerValidator(
                it.string("senderAddress"), it.string("promoterKey"), it.long("nonce"),
                it.string("amount"), it.string("fee"), it.long("timestamp"),
            )
        }
        tx(v, signer, hd, out, "exitPromoterTx") {
            TxBuilder.exitValidator(
                it.string("senderAddress"), it.string("promoterKey"), it.long("nonce"),
                it.string("fee"), it.long("timestamp"),
            )
        }
        // Cap and amount go through optional, so a missing key or JSON null passes null to the
        // builder.
        tx(v, signer, hd, out, "tokenCreateTx") {
            TxBuilder.Token.create(
                it.string("senderAddress"), it.string("symbol"), it.string("name"), it.long("nonce"),
                it.string("decimals").toInt(), it.optional("cap"), it.optional("amount"),
                it.string("fee"), it.long("timestamp"),
            )
        }
        tx(v, signer, hd, out, "tokenTransferTx") {
            TxBuilder.Token.transfer(
                it.string("senderAddress"), it.string("tokenId"), it.string("amount"),
                it.string("recipient"), it.long("nonce"), it.string("fee"), it.long("timestamp"),
            )
        }

        // The fixture is read inside record, so a missing or unreadable vault file yields a failed
        // result rather than aborting run.
        record(out, "vault fixture decrypts") {
            val f = Json.parseToJsonElement(read(dir, "vault-fixture.json").decodeToString()).jsonObject
            val blob = VaultBlob.fromMap(f["blob"]!!.jsonObject.mapValues { (_, e) ->
                val p = e.jsonPrimitive
                // String primitives stay strings, and every other primitive goes through toInt, so
                // a non-integer number here fails the check.
                if (p.isString) p.content else p.content.toInt()
            })
            eq(f.string("secret"), Vault.decrypt(blob, f.string("password")), "secret")
            // runCatching swallows whatever decrypt throws, so the check passes only when the
            // wrong password makes decrypt throw.
            val wrong = runCatching { Vault.decrypt(blob, f.string("wrongPassword")) }.isSuccess
            if (wrong) throw AssertionError("wrong password was accepted")
        }
        return out
    }

    /**
     * Catching Throwable turns assertion failures, missing keys and number-format errors alike
     * into a failed CheckResult. A null message falls back to toString.
     */
    private fun record(out: MutableList<CheckResult>, name: String, block: () -> Unit) {
        out += try {
            block(); CheckResult(name, true)
        } catch (e: Throwable) {
            CheckResult(name, false, e.message ?: e.toString())
        }
    }

    /**
     * For example, eq("ab", "cd", "seed") throws "seed: expected ab, got cd". Equality is Kotlin
     * equals, so values of different types never match.
     */
    private fun eq(expected: Any?, actual: Any?, what: String) {
        if (expected != actual) throw AssertionError("$what: expected $expected, got $actual")
    }

    private fun JsonObject.string(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.long(k: String) = this[k]!!.jsonPrimitive.content.toLong()
    /**
     * Returns null when the key is absent or holds JSON null, and otherwise the primitive's
     * content.
     */
    private fun JsonObject.optional(k: String): String? = this[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

    private fun tx(
        v: JsonObject, signer: Account, hd: JsonObject, out: MutableList<CheckResult>, name: String,
        build: (JsonObject) -> UnsignedTx,
    ) {
        // The vector is looked up by the same name used as the result label. It is built, checked
        // for preimage and hash, signed with the raw key, and verified both positively and against
        // the HD public key.
        record(out, name) {
            val t = v[name]!!.jsonObject
            val u = build(t)
            // The preimage is compared only when the vector supplies preimageHex.
            t.optional("preimageHex")?.let { expect -> eq(expect, Bytes.toHex(u.preimage()), "preimage") }
            eq(t.string("hash"), u.hash(), "hash")
            val signed = signer.signTx(u)
            eq(t.string("signature"), signed.signature, "signature")
            eq(t.string("publicKey"), signed.senderPublicKey, "publicKey")
            if (!signer.verify(signed.hash, signed.signature)) throw AssertionError("own signature does not verify")
            // The HD key differs from the raw signing key, so this must fail.
            if (Secp256k1.verifyHash(signed.hash, signed.signature, hd.string("pubHex"))) throw AssertionError("signature verifies with the wrong key")
            // The REST body must carry the same hash and signature under the keys hash and
            // senderSignature.
            eq(t.string("hash"), signed.toRestBody()["hash"], "rest hash")
            eq(t.string("signature"), signed.toRestBody()["senderSignature"], "rest signature")
        }
    }
}
