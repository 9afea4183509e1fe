package com.calrolia.tv.purchased.ingest

import java.util.Locale

/** A small RFC 4180 reader for store exports: quoted fields, doubled quotes, line breaks inside quotes. */
internal object Csv {
    /** The rows of [text]; a leading byte-order mark is dropped. */
    fun rows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = if (text.startsWith("\uFEFF")) 1 else 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row += field.toString(); field.clear() }
                !quoted && (c == '\n' || c == '\r') -> {
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += field.toString(); field.clear()
                    if (row.any { it.isNotBlank() }) rows += row
                    row = mutableListOf()
                }
                else -> field.append(c)
            }
            i++
        }
        row += field.toString()
        if (row.any { it.isNotBlank() }) rows += row
        return rows
    }

    /** A header name reduced to lowercase letters and digits, so `Product Name` and `ProductName` agree. */
    fun norm(header: String): String = header.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** The index of the first header among [names] (normalized), or -1. */
    fun column(header: List<String>, vararg names: String): Int {
        val normalized = header.map(::norm)
        return names.firstNotNullOfOrNull { name -> normalized.indexOf(name).takeIf { it >= 0 } } ?: -1
    }
}
