/*
 * Turns a .cbz archive into a book whose pages are decoded only when asked for. download fetches
 * the archive over HTTP with the ref's headers and passes the bytes to read. read keeps the image
 * entries, sorts them by natural file-name order and takes the title from ComicInfo.xml. page
 * keeps a small, locked, access-ordered cache of full-size bitmaps, while thumbnail keeps each
 * scaled-down page it makes for as long as the book lives.
 */
package com.calrolia.tv.comics.reader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.calrolia.tv.comics.ComicRef
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * One opened .cbz: its page images in reading order (file names in natural order) and the title its
 * ComicInfo.xml gives. Pages decode on demand; a few full pages and every grid thumbnail stay decoded.
 */
internal class ComicBook private constructor(val title: String?, private val pages: List<ByteArray>) {
    val pageCount: Int get() = pages.size

    /**
     * The access-order flag (true) makes removeEldestEntry drop the least recently read page when
     * a fifth is added, so at most four stay. LinkedHashMap is not thread-safe, which is why page
     * locks on it.
     */
    private val full = object : LinkedHashMap<Int, ImageBitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, ImageBitmap>?): Boolean = size > KEEP_PAGES
    }
    /**
     * Nothing is ever evicted here, so memory grows with every page the grid has shown.
     */
    private val thumbnails = ConcurrentHashMap<Int, ImageBitmap>()

    /** Page [index] at full size. Blocks while it decodes. */
    fun page(index: Int): ImageBitmap =
        synchronized(full) { full[index] } ?: decode(pages[index], null).also { synchronized(full) { full[index] = it } }

    /** Page [index] scaled down for the grid. Blocks while it decodes. */
    fun thumbnail(index: Int): ImageBitmap = thumbnails.getOrPut(index) { decode(pages[index], THUMB_WIDTH) }

    companion object {
        private const val KEEP_PAGES = 4
        private const val THUMB_WIDTH = 240
        private val IMAGES = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        private val http: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

        /** Downloads and opens [ref]'s file. Blocks; throws when the file cannot be fetched or holds no pages. */
        fun download(ref: ComicRef): ComicBook {
            val url = ref.fileUrl ?: error("This book has no file to read.")
            val request = HttpRequest.newBuilder(URI(url)).GET().apply { ref.headers.forEach { (k, v) -> header(k, v) } }.build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
            // Answers outside 2xx throw before the body is touched, so an error page is never
            // opened as a zip.
            if (response.statusCode() !in 200..299) error("The server answered ${response.statusCode()}.")
            return read(response.body())
        }

        /** Opens a .cbz held in memory. */
        fun read(zip: ByteArray): ComicBook {
            val pages = mutableListOf<Pair<String, ByteArray>>()
            var title: String? = null
            ZipInputStream(ByteArrayInputStream(zip)).use { entries ->
                generateSequence { entries.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                    val name = entry.name
                    when {
                        // The match uses the file name in any folder and ignores case. If the
                        // archive holds several of them, the last one read sets the title.
                        name.substringAfterLast('/').equals("ComicInfo.xml", ignoreCase = true) ->
                            title = comicInfoTitle(entries.readBytes().decodeToString())
                        // Only the last extension counts, so "cover.JPG" is a page. Names whose
                        // final segment starts with a dot are skipped, which leaves out hidden
                        // entries such as "._001.jpg".
                        name.substringAfterLast('.').lowercase() in IMAGES && !name.substringAfterLast('/').startsWith(".") ->
                            pages += name to entries.readBytes()
                    }
                }
            }
            if (pages.isEmpty()) error("This book has no pages.")
            // sortedWith is stable, so names that compare equal keep their archive order. For
            // example, "p01" and "p1" compare equal once leading zeros are trimmed.
            return ComicBook(title, pages.sortedWith { a, b -> naturalCompare(a.first, b.first) }.map { it.second })
        }

        /**
         * Only the first Title element is read. &amp; is decoded last, so "&amp;lt;" becomes
         * "&lt;" and not "<". A blank title becomes null.
         */
        private fun comicInfoTitle(xml: String): String? =
            Regex("<Title>([^<]*)</Title>").find(xml)?.groupValues?.get(1)
                ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")
                ?.trim()?.ifEmpty { null }

        /** Orders "page2" before "page10": runs of digits compare as numbers, the rest ignoring case. */
        private fun naturalCompare(a: String, b: String): Int {
            val chunk = Regex("\\d+|\\D+")
            val left = chunk.findAll(a.lowercase()).map { it.value }.toList()
            val right = chunk.findAll(b.lowercase()).map { it.value }.toList()
            for (i in 0 until minOf(left.size, right.size)) {
                val x = left[i]
                val y = right[i]
                val order = if (x[0].isDigit() && y[0].isDigit()) {
                    // Digit runs compare by trimmed length first and then as text, so "10" sorts
                    // after "9" without parsing, and runs too long for an Int still work.
                    x.trimStart('0').length.compareTo(y.trimStart('0').length).takeIf { it != 0 } ?: x.trimStart('0').compareTo(y.trimStart('0'))
                } else x.compareTo(y)
                if (order != 0) return order
            }
            // When every shared chunk ties, the name with fewer chunks comes first, so "page"
            // sorts before "page2".
            return left.size.compareTo(right.size)
        }

        private fun decode(bytes: ByteArray, maxWidth: Int?): ImageBitmap {
            val image = Image.makeFromEncoded(bytes)
            // Full pages, and thumbnails already no wider than the limit, keep their native size.
            if (maxWidth == null || image.width <= maxWidth) return image.toComposeImageBitmap()
            // The height keeps the aspect ratio and is computed in Long so the product cannot
            // overflow. For example, 1600×2400 scaled to 240 wide gives 240·2400/1600 = 360. The
            // floor of 1 keeps very wide images from getting zero height.
            val height = (image.height.toLong() * maxWidth / image.width).toInt().coerceAtLeast(1)
            val surface = Surface.makeRasterN32Premul(maxWidth, height)
            surface.canvas.drawImageRect(
                image,
                Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
                Rect.makeWH(maxWidth.toFloat(), height.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
            return surface.makeImageSnapshot().toComposeImageBitmap()
        }
    }
}
