/*
 * Holds one named check's pass or fail outcome, with optional detail text.
 */
package org.caltarex.jz.api

data class CheckResult(val name: String, val ok: Boolean, val detail: String? = null)
