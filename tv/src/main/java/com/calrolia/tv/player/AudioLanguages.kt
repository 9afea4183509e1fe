package com.calrolia.tv.player

import java.util.Locale

/** The languages audio and subtitle tracks are tagged with, matched by name or ISO 639 code. */
object AudioLanguages {
    /** One language: its English [name], ISO 639-1 [iso1], and ISO 639-2 [iso2] (the bibliographic form where one exists). */
    data class Language(val name: String, val iso1: String, val iso2: String, val iso2t: String)

    /** ISO 639-2/B codes that differ from the terminology codes Java reports. */
    private val BIBLIOGRAPHIC = mapOf(
        "sqi" to "alb", "hye" to "arm", "eus" to "baq", "mya" to "bur", "zho" to "chi", "ces" to "cze",
        "nld" to "dut", "fra" to "fre", "kat" to "geo", "deu" to "ger", "ell" to "gre", "isl" to "ice",
        "mkd" to "mac", "mri" to "mao", "msa" to "may", "fas" to "per", "ron" to "rum", "slk" to "slo",
        "bod" to "tib", "cym" to "wel",
    )

    val ALL: List<Language> = Locale.getISOLanguages().mapNotNull { code ->
        val locale = Locale(code)
        val name = locale.getDisplayLanguage(Locale.ENGLISH)
        val iso2t = runCatching { locale.isO3Language }.getOrNull()
        if (name.isNullOrBlank() || iso2t.isNullOrBlank() || name.equals(code, true)) null
        else Language(name, code, BIBLIOGRAPHIC[iso2t] ?: iso2t, iso2t)
    }

    /** The language a code ("en", "eng", "ger", "en-US") or an English name names, or null. */
    fun of(token: String): Language? {
        val t = token.trim().lowercase().substringBefore('-').substringBefore('_')
        if (t.isEmpty()) return null
        return ALL.firstOrNull { t == it.iso1 || t == it.iso2 || t == it.iso2t }
            ?: ALL.firstOrNull { it.name.equals(token.trim(), ignoreCase = true) }
    }

    /** The ISO 639-1 code of [language] (a code or a name), or null when it names no known language. */
    fun iso1(language: String?): String? = language?.let { of(it)?.iso1 }
}
