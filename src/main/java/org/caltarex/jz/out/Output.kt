package org.caltarex.jz.out

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Centralized output adapter. All user-facing rendering for jz goes through
 * this class.
 *
 * The constructor takes two sinks — a stdout writer (for human/table/data
 * output) and a stderr writer (for warnings + errors).
 */
class Output(
    /** In JSON mode, [line] and [table] are no-ops; only [scalar], [scalarRaw] and [data] write to stdout. */
    val json: Boolean,
    /** Suppress non-essential chatter (warnings still pass through). */
    val quiet: Boolean,
    /** Enable debug-level messages on stderr. */
    val verbose: Boolean,
    /** When true, all ANSI styling is suppressed even on TTYs. */
    noColor: Boolean,
    /** True if stdout is a real TTY (we use this to decide ANSI vs plain). */
    private val tty: Boolean,
    private val stdout: (String) -> Unit,
    private val stderr: (String) -> Unit,
) {
    /** Mordant terminal for table widgets. Color is suppressed when not on a TTY or when --no-color. */
    val terminal: Terminal =
        if (tty) {
            Terminal(
                ansiLevel = if (noColor) AnsiLevel.NONE else null,
                interactive = true,
            )
        } else {
            Terminal(
                ansiLevel = AnsiLevel.NONE,
                width = 200,
                interactive = false,
            )
        }

    private val pretty = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
    }

    private val color: Boolean = terminal.terminalInfo.ansiLevel != AnsiLevel.NONE

    // -------------------------------------------------------------------------
    // Styling helpers (no-op when not on a TTY or --no-color)
    // -------------------------------------------------------------------------

    fun dim(s: String): String = if (color) TextStyles.dim(s) else s
    fun bold(s: String): String = if (color) TextStyles.bold(s) else s
    private fun red(s: String): String = if (color) TextColors.red(s) else s
    private fun green(s: String): String = if (color) TextColors.green(s) else s
    private fun yellow(s: String): String = if (color) TextColors.yellow(s) else s

    // -------------------------------------------------------------------------
    // Human output primitives
    // -------------------------------------------------------------------------

    /** Print a single human-readable line. No-op in JSON mode, suppressed by --quiet. */
    fun line(text: String = "") {
        if (!json && !quiet) stdout(text)
    }

    /** Aligned key/value block. Keys are dimmed; widest key sets the column. */
    fun kv(rows: List<Pair<String, String>>) {
        if (json || quiet) return
        if (rows.isEmpty()) return
        val w = rows.maxOf { it.first.length }
        rows.forEach { (k, v) -> stdout("${dim(k.padEnd(w))}  $v") }
    }

    /**
     * Print a bordered table. Numeric cells should be pre-formatted by the caller.
     * [numeric] indexes get right-aligned.
     */
    fun table(
        header: List<String>,
        rows: List<List<String>>,
        numeric: Set<Int> = emptySet(),
    ) {
        if (json || quiet) return
        if (rows.isEmpty()) {
            stdout(dim("(none)"))
            return
        }
        val t = table {
            header {
                row(*header.map { bold(it) }.toTypedArray())
            }
            body {
                rows.forEach { row(*it.toTypedArray()) }
            }
            numeric.forEach { idx ->
                column(idx) { align = TextAlign.RIGHT }
            }
        }
        stdout(terminal.render(t))
    }

    /** Print a Mordant widget (sparkline, panel, etc.). Silent in JSON and quiet modes. */
    fun widget(w: Widget) {
        if (json || quiet) return
        stdout(terminal.render(w))
    }

    // -------------------------------------------------------------------------
    // Data output (works in both modes)
    // -------------------------------------------------------------------------

    /** Emit a JSON value to stdout if --json is set; no-op otherwise. Caller decides what to render in human mode. */
    fun data(value: JsonElement) {
        if (json) stdout(pretty.encodeToString(JsonElement.serializer(), value))
    }

    /** Emit a single scalar value: a quoted JSON string in JSON mode, raw text in human mode. */
    fun scalar(value: String) {
        if (json) stdout(pretty.encodeToString(JsonElement.serializer(), JsonPrimitive(value)))
        else stdout(value)
    }

    /** Emit raw text. Never wrapped, never escaped. */
    fun scalarRaw(text: String) {
        stdout(text)
    }

    // -------------------------------------------------------------------------
    // Diagnostics (stderr; never pollute stdout pipes)
    // -------------------------------------------------------------------------

    fun warn(text: String) {
        stderr(if (json) text else yellow("warning: ") + text)
    }

    fun debug(text: String) {
        if (!verbose) return
        stderr(dim("debug: $text"))
    }

    fun error(code: Int, kind: String, message: String, hint: String? = null) {
        if (json) {
            stderr(
                pretty.encodeToString(
                    JsonElement.serializer(),
                    buildJsonObject {
                        put("error", buildJsonObject {
                            put("code", code)
                            put("type", kind)
                            put("message", message)
                            if (hint != null) put("hint", hint)
                        })
                    },
                )
            )
        } else {
            stderr(red("error: ") + message)
            if (hint != null) stderr(dim("  $hint"))
        }
    }

    /** Print a green checkmark line. No-op in JSON mode, suppressed by --quiet. */
    fun success(text: String) {
        if (json || quiet) return
        stdout(green("✓ ") + text)
    }
}
