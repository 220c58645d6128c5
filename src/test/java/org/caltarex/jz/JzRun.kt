package org.caltarex.jz

import java.nio.file.Files
import java.nio.file.Path

/** One run of jz through [JzMain.run], as `main` joins it, with its output captured. */
class Run(val code: Int, val out: String, val err: String)

/**
 * Each captured line ends with a newline, so tests trim before comparing.
 */
fun jz(vararg args: String): Run {
    val out = StringBuilder()
    val err = StringBuilder()
    val code = JzMain.run(arrayOf(*args), stdout = { out.appendLine(it) }, stderr = { err.appendLine(it) })
    return Run(code, out.toString(), err.toString())
}

/** A fresh config folder for jz, and a password file beside it. */
fun freshConfig(): Path {
    val dir = Files.createTempDirectory("jz")
    // A JVM-wide property: every later jz run in the same JVM uses the folder set most recently.
    System.setProperty("jz.config.dir", dir.toString())
    Files.writeString(dir.resolve("pw"), "correct horse\n")
    return dir
}

/** A wallet whose key the stand-in node funds at genesis. */
const val RICH_KEY = "c87509a1c067bbde78beb793e6fa76530b6382a4c0241e5e4a9ec0a0f44dc0d3"
const val RICH = "0x3fb73c4e7dedf0ec1b12d50f415184eb7c93a6b4"
const val OTHER = "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed"

/** The stand-in node on a free port, with [RICH] funded, and a config whose default wallet `main` holds its key. */
fun standIn(bundle: Path? = null): org.caltarex.stub.StubNode {
    val dir = freshConfig()
    // RICH is funded at genesis in base units.
    val node = org.caltarex.stub.StubNode(org.caltarex.stub.Chain("caltarex", 200, mapOf(RICH to 10_000_00000000L), bundle)).start()
    // Imports RICH's key as `main` so jzOn signs with the funded account.
    jz("wallet", "import", "--name", "main", "--private-key", RICH_KEY, "--password-file", dir.resolve("pw").toString())
    return node
}

/** jz against [node]; the password file opens the wallet `main`. */
fun jzOn(node: org.caltarex.stub.StubNode, vararg args: String): Run =
    jz("--node", node.url, "--password-file", System.getProperty("jz.config.dir") + "/pw", *args)
