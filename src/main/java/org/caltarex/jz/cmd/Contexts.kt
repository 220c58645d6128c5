package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.Context

/** This context and its parents, innermost first (Clikt 5 keeps its own version internal). */
internal fun Context.selfAndAncestors(): Sequence<Context> = generateSequence(this) { it.parent }
