package com.calrolia.tv.purchased.ingest

import java.util.Locale

/**
 * Reads an Amazon order export (the CSV from Amazon's "Request your data", e.g. `Digital Items.csv`):
 * one row per item, found by header name, so column order and extra columns don't matter.
 */
object AmazonOrdersIngest {
    fun parse(text: String): PurchasedImport.Parsed {
        val rows = Csv.rows(text)
        val header = rows.firstOrNull() ?: return PurchasedImport.Parsed(emptyList(), emptyList())
        val title = Csv.column(header, *TITLE_COLUMNS)
        val asin = Csv.column(header, "asin")
        if (title < 0 && asin < 0) {
            return PurchasedImport.Parsed(emptyList(), listOf(PurchasedImport.Skipped(STORE, "header", "it has no title or ASIN column")))
        }
        val type = Csv.column(header, *TYPE_COLUMNS)
        val date = Csv.column(header, *DATE_COLUMNS)
        val market = Csv.column(header, "marketplace", "website")
        val deal = Csv.column(header, *DEAL_COLUMNS)
        val parsed = rows.drop(1).mapIndexed { i, cells ->
            fun cell(index: Int) = cells.getOrNull(index)?.trim()?.takeIf { it.isNotEmpty() }
            val id = cell(asin)
            PurchasedImport.Row(
                store = STORE,
                title = cell(title),
                type = cell(type),
                id = id,
                boughtOn = cell(date)?.let(::isoDay),
                rental = cell(deal)?.lowercase(Locale.ROOT)?.contains("rent") == true,
                watchUrl = id?.let { "https://www.${domainOf(cell(market))}/dp/$it" },
                from = "row ${i + 2}",
            )
        }
        return PurchasedImport.classify(parsed)
    }

    /** The store's web domain from the export's marketplace column, amazon.com when it names none. */
    private fun domainOf(marketplace: String?): String =
        marketplace?.lowercase(Locale.ROOT)?.removePrefix("www.")?.let { MARKET.find(it)?.value } ?: "amazon.com"

    /** The day part of an order date such as `2021-03-04T10:00:00Z`; any other form is kept as it is. */
    private fun isoDay(value: String): String = DAY.find(value)?.value ?: value

    private const val STORE = "amazon"
    private val TITLE_COLUMNS = arrayOf("title", "productname", "itemname", "name", "description")
    private val TYPE_COLUMNS = arrayOf(
        "contenttype", "producttype", "productgroup", "productcategory", "category", "digitalordertype", "itemtype",
    )
    private val DATE_COLUMNS = arrayOf("orderdate", "purchasedate", "fulfilleddate", "date")
    private val DEAL_COLUMNS = arrayOf("transactiontype", "offertype", "ordertype", "purchasetype")
    private val MARKET = Regex("amazon(\\.[a-z]{2,3}){1,2}")
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}")
}
