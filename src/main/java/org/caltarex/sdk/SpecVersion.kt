package org.caltarex.sdk

/** The spec/vector versions this SDK was built against. */
object SpecVersion {
    const val NODE = "0.1.10"
    const val API = "1.1.0"
    const val PROTOCOL = "3.4.0"
    const val VECTORS = 2
}
