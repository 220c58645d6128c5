package org.caltarex.jz

/** A CLI-level failure with an exit code, kind and optional hint. */
class JzException(
    val exitCode: Int,
    val kind: String,
    message: String,
    val hint: String? = null,
    cause: Throwable? = null,
    /** Optional structured detail attached to the error. */
    val extra: Any? = null,
) : RuntimeException(message, cause)
