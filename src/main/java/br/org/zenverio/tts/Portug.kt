/*
 * Converts marked words into a flat list of phoneme strings, using context rules indexed by each
 * word's current letter. compilaFonemas drives the pass: for each token it writes a ";" marker,
 * then either a pause or the output of traduz, and finally runs coarticula over the whole list.
 * traduz keeps its cursor in the object's fields. For each candidate rule it loads rce, rctx and
 * rcd, then calls ctxMain, ctxEsq and ctxDir in that order; ctxEsq and ctxDir share itc. Positions
 * are 1-based and run from pos_i to pos_f.
 */
package br.org.zenverio.tts

/** Conversor de texto em fonemas. */
object Portug {
    var palavra = ""
    var pos_i = 0
    var pos_f = 0
    var rce = ""
    var rctx = ""
    var rcd = ""
    var itc = 0
    var aceito = false

    private fun inCons(c: Char) = S.consoante.indexOf(c) >= 0
    private fun inVog(c: Char) = S.vogal.indexOf(c) >= 0
    private fun inSet(c: Char, set: String) = set.indexOf(c) >= 0

    /**
     * True when rctx, compared in uppercase, appears starting at pos_i; it fails if the match
     * would run past pos_f.
     */
    private fun ctxMain(): Boolean {
        aceito = true
        var i = 1
        while (aceito && i <= rctx.length) {
            aceito = pos_i + i - 1 <= pos_f && rctx[i - 1] == Cp.upcase(pch(palavra, pos_i + i - 1))
            i++
        }
        return aceito
    }

    /**
     * Reads rce right to left while itc walks leftward from the letter just before the match,
     * where itc 0 means the start of the word. "%" requires the word start, "_" is an optional
     * vowel, "#" needs a vowel, "|" needs a letter of NRS, and any other character must equal the
     * letter.
     */
    private fun ctxEsq(): Boolean {
        aceito = true; itc = pos_i - 1
        var i = rce.length
        while (aceito && i > 0) {
            when (rce[i - 1]) {
                '%' -> aceito = !(itc != 0 && itc <= pos_f)
                ']' -> if (itc != 0 && itc <= pos_f && inSet(pch(palavra, itc), S.AO)) itc++ else aceito = false
                '#' -> if (itc != 0 && itc <= pos_f && inVog(pch(palavra, itc))) itc-- else aceito = false
                '_' -> if (itc != 0) if (inVog(pch(palavra, itc))) itc-- else aceito = false
                '|' -> if (itc != 0 && inSet(pch(palavra, itc), S.NRS)) itc-- else aceito = false
                else -> if (itc != 0 && rce[i - 1] == Cp.upcase(pch(palavra, itc))) itc-- else aceito = false
            }
            i--
        }
        return aceito
    }

    /**
     * Reads rcd left to right, starting at the first letter after the match. "%" requires the
     * word's end and "\\" optionally skips one letter of Sset. "[" and "*" test the letter for a
     * consonant without consuming it.
     */
    private fun ctxDir(): Boolean {
        aceito = true; itc = pos_i + rctx.length
        var i = 1
        while (aceito && i <= rcd.length) {
            when (rcd[i - 1]) {
                '[' -> if (itc <= pos_f && (!inCons(pch(palavra, itc)) || inSet(pch(palavra, itc), S.H))) aceito = false
                '+' -> if (itc != 0 && itc <= pos_f && inSet(pch(palavra, itc), S.EI)) itc++ else aceito = false
                '\\' -> if (itc <= pos_f && inSet(pch(palavra, itc), S.Sset)) itc++
                '&' -> if (itc <= pos_f && inSet(pch(palavra, itc), S.LMNRZ)) itc++ else aceito = false
                '*' -> if (!(itc != 0 && itc <= pos_f && inCons(pch(palavra, itc)) && !inSet(pch(palavra, itc), S.RL))) aceito = false
                '%' -> aceito = !(itc != 0 && itc <= pos_f)
                '#' -> if (itc != 0 && itc <= pos_f && inVog(pch(palavra, itc))) itc++ else aceito = false
                else -> if (itc < pos_f + 1 && rcd[i - 1] == Cp.upcase(pch(palavra, itc))) itc++ else aceito = false
            }
            i++
        }
        return aceito
    }

    /**
     * The first rule in the letter's list whose three contexts all match wins. Its fon is emitted
     * and pos_i jumps past rctx; when no rule matches, the letter is skipped silently. An "&"
     * inside fon splits it into separate phonemes. Example: with tonica 3 on a four-letter word,
     * ">" goes before the first phoneme produced at position 3 or later, and tonica then becomes
     * 255 so the mark is not repeated.
     */
    fun traduz(pal: String, tonicaIn: Int, fonemas: ArrayList<String>) {
        palavra = pal; pos_i = 1; pos_f = pal.length
        // 9999 means no stress mark for any word shorter than that.
        var tonica = if (tonicaIn < 1) 9999 else tonicaIn
        val aux = StringBuilder(16)
        while (pos_i <= pos_f) {
            val ch = pch(palavra, pos_i)
            val lista = if (ch in ' '..'ÿ') Inic.regras[ch.code and 0xFF] else null
            var achou: Regra? = null
            lista?.let {
                var k = 0
                while (k < it.size) {
                    val r = it[k]
                    rce = r.ce; rctx = r.ctx; rcd = r.cd
                    if (ctxMain() && ctxEsq() && ctxDir()) { achou = r; break }
                    k++
                }
            }
            val r = achou
            if (r != null) {
                val f = r.fon
                val nf = f.length
                var i = 1
                while (i <= nf) {
                    if (pos_i >= tonica) { aux.append('>'); tonica = 255 }
                    if (f[i - 1] == '&') { fonemas.add(aux.toString()); aux.setLength(0) }
                    else aux.append(f[i - 1])
                    if (i < nf) i++ else break
                }
                if (f != "") { fonemas.add(aux.toString()); aux.setLength(0) }
                pos_i += r.ctx.length
            } else pos_i++
        }
        // This trailing, often empty, entry closes the word, and coarticula counts on it sitting
        // just before the next marker.
        fonemas.add(aux.toString())
    }

    private fun pausaPontuacao(c: Char, fonemas: ArrayList<String>) {
        when (c) {
            '!' -> fonemas.add("_!"); '?' -> fonemas.add("_?")
            '.' -> fonemas.add("_.");  ',' -> fonemas.add("_,")
            ';' -> fonemas.add("_;");  ':' -> fonemas.add("_:")
            '(' -> fonemas.add("_(");  ')' -> fonemas.add("_)")
        }
    }

    /**
     * Words under three letters and the listed function words are translated without a stress
     * mark.
     */
    private fun destonifica(p: String) =
        p.length < 3 || p == "POR" || p == "DAS" || p == "DOS" || p == "COM" || p == "NÃO" || p == "SIM"

    /**
     * At each ";" marker whose next word starts with a vowel, after an optional "¨" or ">", the
     * entry two places back is changed. That entry is the previous word's last phoneme before its
     * closing entry; "r2" becomes "r" and "s2" becomes "z". Starting at 3 keeps i-2 valid.
     */
    private fun coarticula(fonemas: ArrayList<String>) {
        var i = 3
        while (i < fonemas.size - 1) {
            if (fonemas[i] != "" && fonemas[i][0] == ';') {
                var s = fonemas[i + 1]
                if (s != "" && (s[0] == '¨' || s[0] == '>')) s = pdelete(s, 1, 1)
                if (s != "" && "aeiouwy".indexOf(s[0]) >= 0) {
                    when (fonemas[i - 2]) {
                        "r2" -> fonemas[i - 2] = "r"
                        "s2" -> fonemas[i - 2] = "z"
                    }
                }
                // pula o fonema seguinte ao marcador
                i++
            }
            i++
        }
    }

    fun compilaFonemas(textoMarcado: List<String>, finaliza: Boolean = true): ArrayList<String> {
        val fonemas = ArrayList<String>(textoMarcado.size * 8 + 4)
        var i = 0
        while (i < textoMarcado.size) {
            fonemas.add(";" + textoMarcado[i])
            val pal = Cp.ansiUpper(pcopy(textoMarcado[i], 5, 999))
            // The empty entry after the pause mirrors a word's closing entry, keeping the layout
            // coarticula expects.
            if (pal == "") { fonemas.add("__"); fonemas.add("") }
            else if (pal[0] in S.delimitadores) pausaPontuacao(pal[0], fonemas)
            else {
                val p = Exc.trata(pal)
                traduz(p, if (destonifica(p)) 0 else Tonica.descobre(p), fonemas)
            }
            i++
        }
        if (finaliza) fonemas.add("__")
        coarticula(fonemas)
        return fonemas
    }

    /**
     * Exceptions load only if the rules loaded.
     */
    fun inicTradutor(nrl: List<String>, exc: List<String>): Boolean =
        if (!Inic.init(nrl)) false else Exc.carrega(exc)
}
