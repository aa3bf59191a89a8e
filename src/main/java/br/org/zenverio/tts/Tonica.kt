/*
 * Finds which vowel of a word carries the stress. An accented letter decides at once; otherwise
 * the ending is read right to left through numbered states that skip a trailing s, treat gu and qu
 * as consonants, and choose the final, penultimate or diphthong vowel.
 */
package br.org.zenverio.tts

/** Returns the 1-based position of the stressed vowel, or 0 if the word has no vowel. */
object Tonica {
    private const val VOG = "aeiouyw\u00FC"
    private const val ACE = "\u00E1\u00E2\u00E3\u00E0\u00E9\u00EA\u00ED\u00F3\u00F4\u00F5\u00FA"

    fun descobre(palavraIn: String): Int {
        val pal = Cp.ansiLower(palavraIn)
        var c = pal.length; var p = 0; var z = 0; var ultima = false
        while (c-- > 0) {
            val ch = pal[c]
            // Scanning from the end, the rightmost accented letter wins and is returned 1-based.
            if (ACE.indexOf(ch) >= 0) return c + 1
            if (ultima == false)
                if (VOG.indexOf(ch) >= 0) ultima = true
        }
        if (ultima == false) return 0
        // Walks the word backwards through a state machine over its ending
        c = pal.length
        loop@ while (c-- > 0) {
            val ch = pal[c]
            when (z) {
                0 -> when (ch) {
                    'a', 'e', 'o' -> { p = c + 1; z = 1 }
                    'i' -> { p = c + 1; z = 20 }
                    's' -> z = 0
                    'u' -> { p = c + 1; z = 10 }
                    'm', 'n' -> z = 40
                    else -> z = 30
                }
                // A vowel just before a final a, e or o takes the stress, e.g. dia gives 2.
                1 -> {
                    if (ch == 'u') {
                        z = 4
                    } else if (VOG.indexOf(ch) >= 0) {
                        p = c + 1
                        break@loop
                    } else {
                        z = 2
                    }
                }
                2 -> when (ch) {
                    'a', 'e', 'o' -> { p = c + 1; break@loop }
                    'i', 'u' -> { p = c + 1; z = 3 }
                }
                // A preceding a, e or o forms a diphthong and takes the stress, e.g. Paulo gives
                // 2.
                3 -> when (ch) {
                    'a', 'e', 'o' -> { p = c + 1; break@loop }
                    'u' -> z = 5
                    else -> break@loop
                }
                // With g or q before the u, gu/qu counts as a consonant (pague gives 2); otherwise
                // the u is stressed (lua gives 2).
                4 -> {
                    if (ch == 'g' || ch == 'q') {
                        p = c + 3
                        z = 2
                    } else {
                        p = c + 2
                        break@loop
                    }
                }
                5 -> {
                    p = if (ch == 'g' || ch == 'q') c + 3 else c + 2
                    break@loop
                }
                // A final u keeps the stress unless a, e, i or o precedes it (meu gives 2).
                10 -> {
                    if (ch == 'a' || ch == 'e' || ch == 'i' || ch == 'o') p = c + 1
                    break@loop
                }
                20 -> when (ch) {
                    'a', 'e', 'o' -> p = c + 1
                    'u' -> z = 21
                    else -> break@loop
                }
                21 -> {
                    p = if (ch == 'g' || ch == 'q') c + 3 else c + 2
                    break@loop
                }
                // Other consonant endings stress the last vowel, e.g. papel gives 4.
                30 -> {
                    if (VOG.indexOf(ch) >= 0) {
                        p = c + 1
                        break@loop
                    }
                }
                40 -> when (ch) {
                    'a', 'e' -> { p = c + 1; z = 1 }
                    'i', 'o', 'u', 'w', 'y' -> { p = c + 1; break@loop }
                    else -> z = 0
                }
            }
        }
        // Stays 0 when no state set it, e.g. for by.
        return p
    }
}
