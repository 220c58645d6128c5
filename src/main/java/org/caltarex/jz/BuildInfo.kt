/*
 * Compile-time constants naming the tool, its version and project locations.
 */
package org.caltarex.jz

object BuildInfo {
    const val VERSION = "0.1.1"
    const val NAME = "jz"
    const val HOMEPAGE = "https://ledgertool.example"
    const val REPO = "https://git.example/ledgertool/source"
}
