package org.caltarex.jz.config

import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException

/** jz.toml as a flat map of dotted keys (`default_profile`, `profiles.local.node`, …), read through tomlj. */
object Toml {

    fun parse(text: String): Map<String, Any> {
        val r = org.tomlj.Toml.parse(text)
        if (r.hasErrors()) {
            throw JzException(ExitCodes.USAGE, "config", "jz.toml: ${r.errors().joinToString("; ") { it.toString() }}")
        }
        // Each key comes from the result's own key set, so every lookup finds a value.
        return r.dottedKeySet().associateWith { r.get(it)!! }
    }

    /** Top-level keys first, then one `[table]` per dotted prefix; each comment goes above its key. */
    fun render(table: Map<String, String>, comments: Map<String, String>): String = buildString {
        var section: String? = null
        // Grouping by dotted prefix gathers keys of one table even when the input interleaves
        // them, so each table header is written once.
        val grouped = table.entries.groupBy { it.key.substringBeforeLast('.', "") }
        // A stable sort puts the top-level group first and keeps the others in first-seen order.
        // Example: a.node, b.node, a.network_id gives [profiles.a] node, network_id, then
        // [profiles.b] node.
        for ((k, v) in grouped.entries.sortedBy { it.key.isNotEmpty() }.flatMap { it.value }) {
            val s = k.substringBeforeLast('.', "")
            if (s.isNotEmpty() && s != section) {
                append("\n[$s]\n")
                section = s
            }
            comments[k]?.let { append("# $it\n") }
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslash added for each quote.
            append("${k.substringAfterLast('.')} = \"${v.replace("\\", "\\\\").replace("\"", "\\\"")}\"\n")
        }
    }
}
