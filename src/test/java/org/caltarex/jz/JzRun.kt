package org.caltarex.jz

import java.nio.file.Files
import java.nio.file.Path

/** One run of jz through [JzMain.run], as `main` joins it, with its output captured. */
class Run(val code: Int, val out: String, val err: String)

fun jz(vararg args: String): Run {
    val out = StringBuilder()
    val err = StringBuilder()
    val code = JzMain.run(arrayOf(*args), stdout = { out.appendLine(it) }, stderr = { err.appendLine(it) })
    return Run(code, out.toString(), err.toString())
}

/** A fresh config folder for jz, and a password file beside it. */
fun freshConfig(): Path {
    val dir = Files.createTempDirectory("jz")
    System.setProperty("jz.config.dir", dir.toString())
    Files.writeString(dir.resolve("pw"), "correct horse\n")
    return dir
}
