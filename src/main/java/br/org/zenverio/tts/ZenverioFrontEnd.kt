/*
 * Pascal-style 1-based string helpers that clamp their arguments instead of throwing, plus Latin-1
 * line reading and integer parsing with a fallback.
 */
package br.org.zenverio.tts

import java.io.File

fun plen(s: String): Int = s.length
fun pch(s: String, i: Int): Char = if (i in 1..s.length) s[i - 1] else '\u0000'
/**
 * Clamps the start and length; for example, pcopy("abc", 0, 2) gives "ab" and pcopy("abc", 2, 10)
 * gives "bc".
 */
fun pcopy(s: String, index: Int, count: Int): String {
    val a = if (index < 1) 1 else index
    val b = if (count < 0) 0 else count
    if (a > s.length) return ""
    val end = (a - 1 + b).let { if (it > s.length) s.length else it }
    return s.substring(a - 1, end)
}
/**
 * Returns the 1-based position, or 0 when sub is absent or empty.
 */
fun ppos(sub: String, s: String): Int {
    if (sub.isEmpty()) return 0
    val idx = s.indexOf(sub)
    return if (idx < 0) 0 else idx + 1
}
fun pdelete(s: String, index: Int, count: Int): String {
    if (index < 1 || index > s.length || count <= 0) return s
    val end = (index - 1 + count).let { if (it > s.length) s.length else it }
    return s.substring(0, index - 1) + s.substring(end)
}
fun ptrim(s: String): String {
    var a = 0; var b = s.length
    while (a < b && s[a] <= ' ') a++
    while (b > a && s[b - 1] <= ' ') b--
    return s.substring(a, b)
}

fun linhasLatin1(bytes: ByteArray): List<String> {
    val s = String(bytes, Charsets.ISO_8859_1)
    val r = ArrayList<String>()
    for (l in s.split("\n")) {
        var t = l
        if (t.endsWith("\r")) t = t.substring(0, t.length - 1)
        r.add(t)
    }
    // Drops the empty piece after a final newline, so "a\r\nb\n" gives ["a", "b"].
    if (r.isNotEmpty() && s.endsWith("\n")) r.removeAt(r.size - 1)
    return r
}

fun readLatin1Lines(f: File): List<String> = linhasLatin1(f.readBytes())

/**
 * Any parse failure, including blank or out-of-range text, returns def.
 */
fun pStrToIntOr(s: String, def: Int): Int {
    return try { s.trim().toInt() } catch (e: Exception) { def }
}
