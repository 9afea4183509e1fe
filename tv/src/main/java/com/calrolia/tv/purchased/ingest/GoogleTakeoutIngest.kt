/*
 * Turns a Google Takeout purchase export into classified candidates. parse picks the CSV or JSON
 * reader by the file's extension, builds PurchasedImport.Row values and hands them to
 * PurchasedImport.classify. The JSON reader walks the whole tree. The CSV reader finds columns by
 * header name. Rows with no usable https link point at the YouTube purchases page.
 */
package com.calrolia.tv.purchased.ingest

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a Google Takeout purchase list: the Play Store's `Purchase History.json` and `Library.json`
 * (records wrapping a `doc` with `title` and `documentType`, stamped `purchaseTime` / `acquisitionTime`),
 * or a CSV with title and type columns. Films and shows bought on Google now play on YouTube.
 */
object GoogleTakeoutIngest {
    fun parse(text: String, fileName: String): PurchasedImport.Parsed {
        val rows = if (fileName.lowercase(Locale.ROOT).endsWith(".csv")) csvRows(text) else jsonRows(text, fileName)
        return PurchasedImport.classify(rows)
    }

    private fun jsonRows(text: String, fileName: String): List<PurchasedImport.Row> {
        val rows = mutableListOf<PurchasedImport.Row>()
        fun visit(element: JsonElement) {
            when (element) {
                is JsonArray -> element.forEach(::visit)
                is JsonObject -> {
                    // An object counts as a record when it wraps a `doc` object or carries a
                    // string documentType itself; title and ids come from doc, while purchase time
                    // and the rental flag come from the outer element.
                    val doc = element["doc"] as? JsonObject ?: element.takeIf { it.str("documentType") != null }
                    if (doc == null) {
                        // Other objects are searched through their values, so records nested under
                        // any key are still found; the return skips building a row for them.
                        element.values.forEach(::visit)
                        return
                    }
                    // Only https links are kept; anything else falls back to PURCHASES_URL.
                    val url = (doc.str("url") ?: doc.str("link"))?.takeIf { it.startsWith("https://") }
                    // boughtOn keeps the first ten characters, the yyyy-mm-dd part of an ISO
                    // timestamp; from numbers records 1-based in the order found, so the third is
                    // "<fileName> item 3".
                    rows += PurchasedImport.Row(
                        store = STORE,
                        title = doc.str("title"),
                        type = doc.str("documentType"),
                        id = doc.str("docId") ?: doc.str("id"),
                        boughtOn = (element.str("purchaseTime") ?: element.str("acquisitionTime"))?.take(10),
                        rental = isRental(element),
                        watchUrl = url ?: PURCHASES_URL,
                        from = "$fileName item ${rows.size + 1}",
                    )
                }
                is JsonPrimitive -> Unit
            }
        }
        // Malformed JSON throws here and is not caught, so the error reaches the caller.
        visit(Json.parseToJsonElement(text))
        return rows
    }

    private fun csvRows(text: String): List<PurchasedImport.Row> {
        val rows = Csv.rows(text)
        val header = rows.firstOrNull() ?: return emptyList()
        val title = Csv.column(header, "title", "name", "itemname")
        val type = Csv.column(header, "documenttype", "type", "contenttype", "category")
        val date = Csv.column(header, "purchasetime", "purchasedate", "acquisitiontime", "date")
        return rows.drop(1).mapIndexed { i, cells ->
            fun cell(index: Int) = cells.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
            // CSV rows carry no id and are never rentals; "row ${i + 2}" counts the header as row
            // 1, so the first data row is row 2.
            PurchasedImport.Row(STORE, cell(title), cell(type), null, cell(date)?.take(10), false, PURCHASES_URL, "row ${i + 2}")
        }
    }

    /** A record that says it was a rental anywhere in its offer wording. */
    private fun isRental(record: JsonElement): Boolean = when (record) {
        is JsonObject -> record.entries.any { (key, value) ->
            (key.contains("rental", ignoreCase = true) && (value as? JsonPrimitive)?.content == "true") || isRental(value)
        }
        is JsonArray -> record.any(::isRental)
        is JsonPrimitive -> record.isString && record.content.equals("rental", ignoreCase = true)
    }

    /**
     * Gives null for missing keys, non-string primitives and blank strings, so callers can chain
     * with ?:.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

    private const val STORE = "youtube"

    /** Where YouTube lists the films and shows a person bought. */
    private const val PURCHASES_URL = "https://www.youtube.com/feed/purchases"
}
