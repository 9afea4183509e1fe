package com.calrolia.desktop

/**
 * Inline cue tags (italics, fonts, ruby, voice and the like); stripping them
 * leaves the plain words.
 */
private val CUE_MARKUP = Regex("</?(i|b|u|s|font|ruby|rt|v|c|lang)\\b[^>]*>", RegexOption.IGNORE_CASE)

fun plainCueText(text: String): String = CUE_MARKUP.replace(text, "").trim()

/** Is this text a SubStation v4+/SSA file rather than an SRT one? */
fun looksLikeAdvancedSubStation(text: String): Boolean = text.lineSequence()
    .map { it.trim().trimStart('\uFEFF') }
    .firstOrNull { it.isNotEmpty() }
    .orEmpty()
    .let { first ->
        first.equals("[Script Info]", ignoreCase = true) ||
            first.equals("[V4+ Styles]", ignoreCase = true) ||
            first.equals("[V4 Styles]", ignoreCase = true) ||
            first.equals("[Events]", ignoreCase = true)
    }

/** {\i1}-style override blocks: ASS's inline commands. */
private val OVERRIDE_TAG = Regex("\\{[^}]*}")

/** An ASS timecode, "h:mm:ss.cs", with one to three fraction digits. */
private val ASS_TIME = Regex("^(\\d+):(\\d{1,2}):(\\d{1,2})[.,](\\d{1,3})$")

/**
 * Convert a SubStation stream to plain SRT: dialogue only, with styles and
 * override blocks dropped.
 */
fun assToSrt(ass: String): String {
    // A Dialogue line seen before any Format line is skipped, because fieldCount is still 0.
    var inEvents = false
    var fieldCount = 0
    var startAt = -1
    var endAt = -1
    var textAt = -1
    val out = StringBuilder()
    var cue = 0
    for (raw in ass.lineSequence()) {
        val line = raw.trim().trimStart('\uFEFF')
        if (line.startsWith("[") && line.endsWith("]")) {
            // Any section header resets the state, and only [Events] turns dialogue parsing on.
            inEvents = line.equals("[Events]", ignoreCase = true)
            continue
        }
        if (!inEvents || line.isEmpty()) continue
        when {
            // The format line names its fields; every cue after it splits by that
            // count, where the last field swallows the rest (commas included).
            line.startsWith("Format:", ignoreCase = true) -> {
                val names = line.substring(7).split(',').map { it.trim().lowercase() }
                fieldCount = names.size
                // A missing field name gives -1, which fails the Dialogue guard, so those cues are
                // dropped.
                startAt = names.indexOf("start")
                endAt = names.indexOf("end")
                textAt = names.indexOf("text")
            }
            line.startsWith("Dialogue:", ignoreCase = true) && fieldCount > 0 &&
                startAt >= 0 && endAt >= 0 && textAt >= 0 -> {
                val fields = line.substring(9).split(',', limit = fieldCount)
                // A cue with fewer fields than Format names is dropped.
                if (fields.size < fieldCount) continue
                // A cue with an unparsable start or end time is dropped, not guessed.
                val start = assTimeToSrt(fields[startAt].trim()) ?: continue
                val end = assTimeToSrt(fields[endAt].trim()) ?: continue
                val text = fields[textAt]
                    .replace(OVERRIDE_TAG, "")
                    // "\N" is a hard break, "\n" a soft one; both read as breaks.
                    .replace("\\N", "\n")
                    .replace("\\n", "\n")
                    .replace("\\h", " ")
                    .trim()
                if (text.isEmpty()) continue
                // Numbering starts at 1 and counts only kept cues, so it has no gaps.
                out.append(++cue).append('\n')
                    .append(start).append(" --> ").append(end).append('\n')
                    .append(text).append("\n\n")
            }
        }
    }
    // Input with no usable dialogue yields an empty string.
    return out.toString()
}

/** "h:mm:ss.cs" to SRT's "hh:mm:ss,mmm"; null when out of that family. */
fun assTimeToSrt(raw: String): String? {
    val match = ASS_TIME.find(raw) ?: return null
    val (h, min, sec, frac) = match.destructured
    // Scale the fraction by its width to the milliseconds SRT wants.
    val ms = when (frac.length) {
        // The fraction scales by its width: "5" and "50" both become 500 ms, while "500" stays
        // 500.
        1 -> frac.toInt() * 100
        2 -> frac.toInt() * 10
        else -> frac.toInt()
    }
    // Example: "0:01:02.5" becomes "00:01:02,500"; hours above 99 print wider than two digits.
    return "%02d:%02d:%02d,%03d".format(h.toInt(), min.toInt(), sec.toInt(), ms)
}
