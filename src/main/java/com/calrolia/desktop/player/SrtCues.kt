package com.calrolia.desktop.player

import kotlin.text.Regex

/**
 * A minimal, dependency-free SubRip (`.srt`) parser.
 *
 * Lenient by design: blank cue blocks, `.` or `,` millisecond separators,
 * 2- or 3-field times, an optional leading BOM and CRLF/CR line endings are all
 * tolerated; a malformed or reversed cue is skipped rather than failing the
 * whole file.
 */
object SrtCues {
    private const val BOM = "\uFEFF"
    private const val ARROW = "-->"

    /** Parse [text] (the full SRT file contents). */
    fun parse(text: String): SubtitleCues {
        val out = mutableListOf<SubtitleCue>()
        val clean = text.removePrefix(BOM)
        // \r\n is tried first so a CRLF counts as one break. As separate \r and \n breaks it would
        // leave an empty line that ends a cue body early.
        val lines = clean.split(LINE_BREAK)
        var i = 0
        while (i < lines.size) {
            // Lines without the arrow, such as cue numbers and stray text, are passed over.
            val arrowAt = lines[i].indexOf(ARROW)
            if (arrowAt < 0) {
                i++
                continue
            }
            // A timing line. Tolerate trailing text after the stop time
            // by cutting the stop at the first whitespace.
            val times = timesOf(lines[i], arrowAt) ?: run {
                i++
                continue
            }
            // Collect the cue body until the next blank line.
            val body = StringBuilder()
            var j = i + 1
            // A whitespace-only line also ends the body.
            while (j < lines.size && lines[j].isNotBlank()) {
                if (body.isNotEmpty()) body.append('\n')
                body.append(lines[j].trimEnd())
                j++
            }
            // Skip a cue with no text or that is not strictly forward in time.
            val cue = body.toString().trim()
            val strictlyForward = times.second > times.first // covers start == end too
            if (cue.isNotEmpty() && strictlyForward) {
                out += SubtitleCue(times.first, times.second, cue)
            }
            // j is the blank line or lines.size, so the next timing line is never skipped.
            i = j + 1 // skip past the blank separator
        }
        return SubtitleCues(out)
    }

    /** (start, end) in ms from an `hh:mm:ss,mmm --> hh:mm:ss,mmm` line with the arrow at [arrowAt]. */
    private fun timesOf(line: String, arrowAt: Int): Pair<Long, Long>? {
        val start = millisOf(line.substring(0, arrowAt).trim()) ?: return null
        val end = millisOf(line.substring(arrowAt + ARROW.length).trim().takeWhile { !it.isWhitespace() })
            ?: return null
        return start to end
    }

    /** `[hh:]mm:ss[,.]mmm` → ms, or null. */
    private fun millisOf(stamp: String): Long? {
        if (stamp.isEmpty()) return null
        val normalised = stamp.replace(',', '.')
        val dotAt = normalised.lastIndexOf('.')
        val clock = if (dotAt >= 0) normalised.substring(0, dotAt) else normalised
        val millis = if (dotAt >= 0) normalised.substring(dotAt + 1) else ""
        val fields = clock.split(':')
        // Exactly 2 (mm:ss) or 3 (hh:mm:ss) clock fields.
        if (fields.size !in 2..3) return null
        // The return inside map leaves millisOf, so one non-numeric or negative field rejects the
        // whole stamp.
        val nums = fields.map { it.trim().toLongOrNull()?.takeIf { n -> n >= 0 } ?: return null }
        // For example, 01:02:03,5 gives 3723 s, and the millis 5 pads to 500, so the result is
        // 3723500 ms.
        val seconds = if (nums.size == 3) nums[0] * 3600 + nums[1] * 60 + nums[2] else nums[0] * 60 + nums[1]
        // Digits past three are dropped, so 1234 reads as 123 ms.
        val ms = millis.takeIf { it.isNotEmpty() }?.padEnd(3, '0')?.take(3)?.toLongOrNull() ?: 0L
        return seconds * 1000 + ms
    }

    private val LINE_BREAK = Regex("\r\n|\n|\r")
}
