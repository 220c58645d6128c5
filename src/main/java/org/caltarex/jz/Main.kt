/*
 * Entry point that ends the process with the Int status from JzMain.run.
 */
package org.caltarex.jz

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(JzMain.run(args))
}
