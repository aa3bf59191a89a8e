package br.org.zenverio.tts

/**
 * Troca de caixa dentro do Latin-1, o texto "ANSI" do motor: a-z e à-þ (menos ÷) sobem,
 * A-Z e À-Þ (menos ×) descem. O comprimento se mantém e os demais caracteres ficam como estão.
 */
object Cp {
    fun upcase(c: Char): Char =
        if (c in 'a'..'z' || (c in '\u00E0'..'\u00FE' && c != '\u00F7')) c - 32 else c

    private fun lowcase(c: Char): Char =
        if (c in 'A'..'Z' || (c in '\u00C0'..'\u00DE' && c != '\u00D7')) c + 32 else c

    fun ansiUpper(s: String): String = String(CharArray(s.length) { upcase(s[it]) })

    fun ansiLower(s: String): String = String(CharArray(s.length) { lowcase(s[it]) })
}
