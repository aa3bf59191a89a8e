package br.org.zenverio.tts

object Silenciador {

    private const val TIL = '~'
    private const val PALAVRA = "maybe"

    /** Returns [s] with each '~' and each standalone word "maybe" (any case) replaced by a single space. */
    fun aplica(s: String): String {
        if (s.isEmpty()) return s
        val n = s.length
        // Fast path: if no trigger char exists, return as is
        var temGatilho = false
        for (i in 0 until n) {
            val ch = s[i]
            if (ch == 'm' || ch == 'M' || ch == TIL) { temGatilho = true; break }
        }
        if (!temGatilho) return s

        val out = StringBuilder(n)
        var i = 0
        while (i < n) {
            val ch = s[i]
            when {
                ch == TIL -> { out.append(' '); i++ }
                (ch == 'm' || ch == 'M') && i + PALAVRA.length <= n &&
                    s.regionMatches(i, PALAVRA, 0, PALAVRA.length, ignoreCase = true) -> {
                    // require a non-letter/digit boundary before and after
                    val antes = i == 0 || !ehLetraOuDigito(s[i - 1])
                    val depois = i + PALAVRA.length == n || !ehLetraOuDigito(s[i + PALAVRA.length])
                    if (antes && depois) {
                        out.append(' ')
                        i += PALAVRA.length
                    } else {
                        out.append(ch); i++
                    }
                }
                else -> { out.append(ch); i++ }
            }
        }
        return out.toString()
    }

    private fun ehLetraOuDigito(c: Char): Boolean =
        (c in '0'..'9') || (c in 'A'..'Z') || (c in 'a'..'z') || (c.code in 0xC0..0xFF && c != '×' && c != '÷')
}
