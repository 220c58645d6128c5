/*
 * Lists token operations, each with a numeric code and a wire name, and resolves either one back
 * to its constant.
 */
package org.caltarex.sdk

/** Token op codes. */
enum class TokenOp(val code: Int, val wireName: String) {
    CREATE(0, "CREATE"), MINT(1, "MINT"), BURN(2, "BURN"),
    SETCAP(3, "SETCAP"), TRANSFER(4, "TRANSFER");
    companion object {
        @JvmStatic
        fun fromCode(code: Int): TokenOp = entries.firstOrNull { it.code == code }
            ?: throw IllegalArgumentException("unknown token op $code")
        /**
         * A null or unmatched name yields null rather than an exception.
         */
        @JvmStatic
        fun fromWireName(name: String?): TokenOp? = entries.firstOrNull { it.wireName == name }
    }
}
