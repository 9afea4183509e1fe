/*
 * Tests the purchased-titles import: ImportPurchases.scan reads a Google Takeout JSON or an Amazon
 * CSV into a State. Pending candidates are then decided with rule, retitle and setKind before save
 * or publish writes the catalogue JSON. A published file is served by PurchasedCatalogServer to
 * peers on the home network only, and importPurchasedCatalog sends the catalogue to a server as a
 * dry run or applied. Each test works in its own temporary folder, and the helpers rebuild the
 * same reviewed state from written export files.
 */
package com.calrolia.desktop

import com.calrolia.desktop.purchased.ImportPurchases
import com.calrolia.desktop.purchased.PurchasedCatalogServer
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.purchased.PurchasedImportOutcome
import com.calrolia.tv.purchased.PurchasedTitle
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import stubs.jellyfin.JellyfinStandIn

class PurchasedTest {
    /**
     * JUnit creates a fresh folder for each test, holding the exports, the saved copies and the
     * separate server's media.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a Takeout JSON and an Amazon CSV become one reviewed catalogue, saved as a JSON copy`() {
        val state = reviewed()
        // Both exports are found, listed with Amazon first.
        assertEquals(listOf("Amazon: Digital Items.csv", "Google: Purchase History.json"), state.found)
        // The reviewed state leaves nothing pending.
        assertEquals(emptyList(), ImportPurchases.pending(state))

        val copy = File(dir, "copy/purchased-catalog.json")
        // Saving writes the copy with a fixed date and creates its missing folder.
        val saved = ImportPurchases.save(state, copy, today = "2024-05-01")
        assertEquals(copy, saved.savedTo)
        val titles = Json.parseToJsonElement(copy.readText()).jsonObject["titles"]!!.jsonArray.map { it.jsonObject }
        // Arrival loses its [HD] suffix and Severance's two seasons merge into one show. The Dune
        // rental and the Kindle book are left out, and the reviewed item appears as The Mystery.
        assertEquals(
            setOf("Arrival" to "movie", "Severance" to "show", "The Martian" to "movie", "The Mystery" to "show"),
            titles.map { it["title"]!!.jsonPrimitive.content to it["kind"]!!.jsonPrimitive.content }.toSet(),
        )
        // The Amazon watch URL is built from the marketplace host and the ASIN B001.
        assertEquals("https://www.amazon.co.uk/dp/B001", titles.single { it["title"]!!.jsonPrimitive.content == "The Martian" }["watchUrl"]!!.jsonPrimitive.content)

        // Reading Amazon's export again replaces its rows instead of adding a second set.
        assertEquals(state.plan!!.candidates.size, ImportPurchases.scan(state, amazonExport()).plan!!.candidates.size)

        // Amazon's export alone, then every candidate excluded one by one.
        val amazonOnly = ImportPurchases.scan(ImportPurchases.State(), amazonExport())
        val noneTicked = amazonOnly.plan!!.candidates.fold(amazonOnly) { s, c -> ImportPurchases.rule(s, c.key, include = false) }
        // Saving with nothing included is refused with an error, and no file is written.
        val refused = ImportPurchases.save(noneTicked, File(dir, "empty.json"))
        assertNotNull(refused.error)
        assertFalse(File(dir, "empty.json").exists())
    }

    @Test
    fun `an export that cannot be read is an error and keeps what was loaded`() {
        val state = ImportPurchases.scan(ImportPurchases.State(), amazonExport())
        // A Google export cut off mid-string, so it cannot be parsed.
        val truncated = File(dir, "Purchase History.json").apply { writeText("""[{"purchaseHistory":{"doc":{"title":"Arri""") }

        val after = ImportPurchases.scan(state, truncated)
        // The error names the file, and the plan read from Amazon is kept.
        assertEquals("Purchase History.json could not be read.", after.error)
        assertEquals(state.plan, after.plan)

        // A CSV that is neither export is not an error; a note says no purchase list was found.
        val unrelated = ImportPurchases.scan(state, File(dir, "notes.csv").apply { writeText("a,b\n1,2\n") })
        assertNull(unrelated.error)
        assertTrue(unrelated.notes.any { "No Google or Amazon purchase list" in it })
    }

    @Test
    fun `the shared list is served to home-network peers only, and only while it exists`() {
        val shared = File(dir, "Calrolia/purchased-catalog.json")
        // Publishing writes the reviewed list to the shared path, with a separate draft file.
        val state = ImportPurchases.publish(reviewed(), shared, today = "2024-05-01", draft = File(dir, "draft.json"))
        assertEquals(shared, state.sharedTo)

        // The server reads the file through the supplier, binds to loopback on a free port and
        // discards its log.
        PurchasedCatalogServer({ shared }, port = 0, bindAddress = "127.0.0.1", log = {}).use { home ->
            val serving = assertIs<PurchasedCatalogServer.ServeStatus.Serving>(home.refresh())
            val answer = get(serving.port)
            assertEquals(200, answer.statusCode())
            assertEquals(shared.readText(), answer.body())

            // Once the list is unpublished, the next refresh turns serving off.
            ImportPurchases.unpublish(state, shared)
            assertEquals(PurchasedCatalogServer.ServeStatus.Off, home.refresh())
        }

        ImportPurchases.publish(reviewed(), shared, today = "2024-05-01", draft = File(dir, "draft.json"))
        val outsider = InetAddress.getByName("203.0.113.7")
        PurchasedCatalogServer({ shared }, port = 0, bindAddress = "127.0.0.1", peerOf = { outsider }, log = {}).use { away ->
            val answer = get((away.refresh() as PurchasedCatalogServer.ServeStatus.Serving).port)
            assertEquals(403, answer.statusCode())
            assertTrue("not_on_home_network" in answer.body())
        }
    }

    @Test
    fun `the list goes to the server as a dry run first, then applied, its titles open in their store, and a list without titles is rejected`() {
        // A server of its own, so the Purchased library it gains stays out of the shared home's libraries.
        val server = JellyfinStandIn(File(dir, "no-media")).start()
        try {
            // Runs the block signed in to this server.
            TestHome.signedInTo(server.url) {
                val catalog = ImportPurchases.catalogJsonFor(reviewed(), today = "2024-05-01")

                // The dry run reports 4 new titles but creates no Purchased library.
                val dryRun = assertIs<PurchasedImportOutcome.Imported>(importPurchasedCatalog(apply = false, catalogJson = catalog))
                assertFalse(dryRun.applied)
                assertTrue("4 of them new" in dryRun.message, dryRun.message)
                assertTrue(deps.catalog.libraries().none { it.name == "Purchased" })
                // Applying creates the library; a later dry run then finds 0 new titles.
                assertTrue(assertIs<PurchasedImportOutcome.Imported>(importPurchasedCatalog(apply = true, catalogJson = catalog)).applied)
                assertTrue("0 of them new" in importPurchasedCatalog(apply = false, catalogJson = catalog).message)

                val purchased = deps.catalog.libraries().single { it.name == "Purchased" }
                val martian = deps.catalog.items(purchased.id, 0, BrowseSort.NameAsc, BrowseFilter.None).items.single { it.name == "The Martian" }
                // The Martian's item detail carries its title and its store URL.
                assertEquals(PurchasedTitle("The Martian", "https://www.amazon.co.uk/dp/B001"), deps.catalog.itemDetail(martian.id).purchased)

                // A catalogue of "{}" has no titles and is rejected.
                assertIs<PurchasedImportOutcome.Rejected>(importPurchasedCatalog(apply = true, catalogJson = "{}"))
            }
        } finally {
            server.stop()
        }
    }

    /** Both exports read in, then the one title that needs a person is included, renamed and made a show. */
    private fun reviewed(): ImportPurchases.State {
        // Takeout-shaped export with a movie, two seasons of one show, and a rental.
        val google = File(dir, "takeout/Purchase History.json").apply {
            parentFile.mkdirs()
            writeText(
                """[{"purchaseHistory":{"doc":{"documentType":"Movie","title":"Arrival [HD]","docId":"g1"},"purchaseTime":"2021-03-04T10:00:00Z"}},
                   {"purchaseHistory":{"doc":{"documentType":"TV Season","title":"Severance: Season 1","docId":"g2"}}},
                   {"purchaseHistory":{"doc":{"documentType":"TV Season","title":"Severance: Season 2","docId":"g3"}}},
                   {"purchaseHistory":{"doc":{"documentType":"Movie","title":"Dune","docId":"g4"},"offer":{"offerType":"rental"}}}]""",
            )
        }
        // Scans Google's export, then Amazon's, into one state.
        var state = ImportPurchases.scan(ImportPurchases.scan(ImportPurchases.State(), google), amazonExport())
        // Exactly one candidate waits for a decision; the final catalogue shows it as The Mystery.
        val mystery = ImportPurchases.pending(state).single()
        state = ImportPurchases.rule(state, mystery.key, include = true)
        state = ImportPurchases.retitle(state, mystery.key, "The Mystery")
        return ImportPurchases.setKind(state, mystery.key, "show")
    }

    /**
     * Always written to the same path, so scanning it again replaces Amazon's rows. It holds a
     * movie, a Kindle book and a row with an empty ProductGroup.
     */
    private fun amazonExport(): File = File(dir, "amazon/Digital Items.csv").apply {
        parentFile.mkdirs()
        writeText(
            "ASIN,Title,ProductGroup,OrderDate,TransactionType,Marketplace\n" +
                "B001,The Martian,Movie,2020-01-02T00:00:00Z,Purchase,www.amazon.co.uk\n" +
                "B002,A Kindle Book,Kindle Edition,2020-02-02,Purchase,amazon.com\n" +
                "B003,Mystery Item,,2020-03-03,Purchase,amazon.com\n",
        )
    }

    /**
     * GET of the purchases path on the given loopback port, with the body read as a string.
     */
    private fun get(port: Int): HttpResponse<String> = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port${PurchasedCatalogServer.PATH_PURCHASES}")).GET().build(),
        HttpResponse.BodyHandlers.ofString(),
    )
}
