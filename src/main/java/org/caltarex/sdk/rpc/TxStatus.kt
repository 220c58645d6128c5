package org.caltarex.sdk.rpc

/** Transaction finality status; unknown wire names map to [UNKNOWN]. */
enum class TxStatus(val wireName: String) {
    FINAL("FINAL"),
    PENDING("PENDING"),
    UNKNOWN("UNKNOWN"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; null or unrecognised names yield UNKNOWN.
         */
        @JvmStatic
        fun from(s: String?): TxStatus = entries.firstOrNull { it.wireName == s } ?: UNKNOWN
    }
}
