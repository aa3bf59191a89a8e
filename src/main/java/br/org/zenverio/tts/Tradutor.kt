package br.org.zenverio.tts

/**
 * Adapta as linhas `.pho` à lista de fonemas de uma voz MBROLA: fonemas que a
 * voz não tem são trocados por alternativas (mantendo durações e tons), e
 * pares consecutivos sem difone na voz são reparados com substituições ou com
 * a inserção de um schwa ou de um silêncio curto. Se a voz tem todos os
 * fonemas da fonte e o fator de tom é 1, a tradução é a identidade.
 */
class Tradutor(private val indice: IndiceMbrola, private val fatorTom: Double) {

    /** Um fone do `.pho`: nome, duração e pares (posição %, Hz); `antes`
     *  guarda as linhas que não eram fone e vinham antes dele. */
    private class Seg(var fon: String, var dur: Int, var tom: List<IntArray>, var antes: MutableList<String>? = null)

    var substituicoes = 0L; private set   // fonemas trocados para achar difone
    var epenteses = 0L; private set       // schwas inseridos
    var reparosForcados = 0L; private set // silêncios inseridos sem difone com o silêncio
    var trocas = 0L; private set          // fonemas trocados na tradução

    val identidade: Boolean =
        indice.temFonema("m2") && indice.temFonema("lh") && indice.temFonema("an") &&
        indice.temFonema("in") && fatorTom == 1.0

    // Vozes sem `an` mas com `am`: as nasais com a grafia alternativa.
    // `nasais` vazio = sem substituição.
    private val nasais = if (indice.temFonema("an")) emptyMap<String, String>()
        else if (indice.temFonema("am"))
            mapOf("an" to "am", "en" to "em", "in" to "im", "on" to "om", "un" to "um")
        else emptyMap()
    // Sem `m2` na voz, `@` seguido de `m2` vira uma só vogal nasal.
    private val fundeM2 = !indice.temFonema("m2")
    private val nasalDeA = if (indice.temFonema("am")) "am" else "an"

    // Alternativas: primeira forma cujos fonemas existam, na ordem.
    private val alternativas = mapOf(
        "an" to listOf(listOf("am"), listOf("a")),
        "en" to listOf(listOf("em"), listOf("e")),
        "in" to listOf(listOf("im"), listOf("i")),
        "on" to listOf(listOf("om"), listOf("o")),
        "un" to listOf(listOf("um"), listOf("u")),
        "am" to listOf(listOf("an"), listOf("a")),
        "em" to listOf(listOf("en"), listOf("e")),
        "im" to listOf(listOf("in"), listOf("i")),
        "om" to listOf(listOf("on"), listOf("o")),
        "um" to listOf(listOf("un"), listOf("u")),
        "lh" to listOf(listOf("l", "y"), listOf("y"), listOf("l")),
        "nh" to listOf(listOf("n", "y"), listOf("y"), listOf("n")),
        "m2" to listOf(listOf("m"), listOf("um"), listOf("un")),
        "s2" to listOf(listOf("s"), listOf("x")),
        "r2" to listOf(listOf("r"), listOf("rr")),
        "ee" to listOf(listOf("e"), listOf("@")),
        "oo" to listOf(listOf("o"), listOf("@")),
        "@"  to listOf(listOf("e"), listOf("i")),
        "y"  to listOf(listOf("i")),
        "w"  to listOf(listOf("u")),
        "h"  to listOf(listOf("x"), listOf("_")))

    private val resolvido = HashMap<String, List<String>>(64)
    private val simplesResolvidas = HashMap<String, List<String>>(32)

    private fun traduzFonema(f: String): List<String> =
        resolvido.getOrPut(f) { calcula(f) }

    private fun calcula(f: String): List<String> {
        if (indice.temFonema(f)) return listOf(f)
        nasais[f]?.let { if (indice.temFonema(it)) return listOf(it) }
        for (alt in alternativas[f] ?: emptyList())
            if (alt.all { indice.temFonema(it) }) return alt
        // Última defesa: o schwa, se a voz o tiver; senão, silêncio.
        if (indice.temFonema("@")) return listOf("@")
        return listOf("_")
    }

    /** Entrega a lista traduzida, mantendo as diretivas no mesmo lugar. */
    fun traduz(cmd: List<String>): List<String> {
        if (identidade) return cmd
        val saida = ArrayList<String>(cmd.size + (cmd.size shr 3) + 4)
        var trecho = ArrayList<Seg>(cmd.size)
        var diretivas: ArrayList<String>? = null
        for (s in cmd) {
            if (s.startsWith("#")) {
                despeja(trecho, diretivas, saida); diretivas = null
                trecho = ArrayList(); saida.add(s); continue
            }
            val seg = if (s.isEmpty() || s[0] == ';') null else analisa(s)
            if (seg != null) {
                seg.antes = diretivas; diretivas = null; trecho.add(seg)
            } else (diretivas ?: ArrayList<String>(2).also { diretivas = it }).add(s)
        }
        despeja(trecho, diretivas, saida)
        return saida
    }

    /** Lê "fon dur pos tom pos tom ..."; null se a linha não for um fone. */
    private fun analisa(linha: String): Seg? {
        val partes = linha.split(' ').filter { it.isNotEmpty() }
        if (partes.size < 2) return null
        val dur = partes[1].toIntOrNull() ?: return null
        val tom = ArrayList<IntArray>(2)
        var i = 2
        while (i + 1 < partes.size) {
            val p = partes[i].toIntOrNull(); val h = partes[i + 1].toIntOrNull()
            if (p == null || h == null) return null
            tom.add(intArrayOf(p, h))
            i += 2
        }
        return Seg(partes[0], dur, tom)
    }

    // ---- A mesma tradução, com saída em bytes ----

    var bytes = ByteArray(4096); private set
    private var pos = 0

    /** Como [traduz], mas já serializa direto para [bytes] (ASCII), sem
     *  montar o `List<String>` intermediário nem a `String` por fone. Na
     *  identidade, apenas copia as linhas. Devolve o comprimento útil. */
    fun traduzBytes(cmd: List<String>): Int {
        pos = 0
        if (identidade) {
            for (s in cmd) { escreve(s); quebra() }
            return pos
        }
        var trecho = ArrayList<Seg>(cmd.size)
        var diretivas: ArrayList<String>? = null
        for (s in cmd) {
            if (s.startsWith("#")) {
                despejaBytes(trecho, diretivas); diretivas = null
                trecho = ArrayList(); escreve(s); quebra(); continue
            }
            val seg = if (s.isEmpty() || s[0] == ';') null else analisa(s)
            if (seg != null) {
                seg.antes = diretivas; diretivas = null; trecho.add(seg)
            } else (diretivas ?: ArrayList<String>(2).also { diretivas = it }).add(s)
        }
        despejaBytes(trecho, diretivas)
        return pos
    }

    private fun garante(n: Int) {
        if (pos + n > bytes.size) {
            var novo = bytes.size * 2
            while (novo < pos + n) novo *= 2
            bytes = bytes.copyOf(novo)
        }
    }

    private fun escreve(s: String) {
        val n = s.length; garante(n)
        for (i in 0 until n) bytes[pos + i] = s[i].code.toByte()
        pos += n
    }

    private fun escreveInt(valor: Int) {
        garante(12)
        if (valor == 0) { bytes[pos++] = '0'.code.toByte(); return }
        var v = valor
        if (v < 0) { bytes[pos++] = '-'.code.toByte(); v = -v }
        // Maior potência de dez não acima de v:
        var p = 1; while (v / p >= 10) p *= 10
        while (p > 0) { bytes[pos++] = ('0' + v / p % 10).code.toByte(); p /= 10 }
    }

    private fun quebra() { garante(1); bytes[pos++] = '\n'.code.toByte() }

    private fun despejaBytes(trecho: MutableList<Seg>, cauda: List<String>?) {
        if (trecho.isNotEmpty()) {
            val tr = mapeia(trecho)
            repara(tr)
            for (p in tr) {
                p.antes?. let { for (d in it) { escreve(d); quebra() } }
                escreve(p.fon); garante(1); bytes[pos++] = ' '.code.toByte()
                escreveInt(p.dur)
                for (t in p.tom) {
                    garante(1); bytes[pos++] = ' '.code.toByte(); escreveInt(t[0])
                    garante(1); bytes[pos++] = ' '.code.toByte(); escreveInt(t[1])
                }
                quebra()
            }
        }
        if (cauda != null) for (d in cauda) { escreve(d); quebra() }
    }

    private fun despeja(trecho: MutableList<Seg>, cauda: List<String>?, saida: ArrayList<String>) {
        if (trecho.isNotEmpty()) {
            val tr = mapeia(trecho)
            repara(tr)
            for (p in tr) {
                p.antes?.let { saida.addAll(it) }
                saida.add(serializa(p))
            }
        }
        cauda?.let { saida.addAll(it) }
    }

    private fun mapeia(entrada: List<Seg>): MutableList<Seg> {
        val tr = ArrayList<Seg>(entrada.size + 8)
        var i = 0
        while (i < entrada.size) {
            val p = entrada[i]
            // `@` + `m2` numa voz sem `m2`: os dois viram uma só vogal nasal,
            // com os tons de ambos reposicionados na duração somada.
            if (fundeM2 && p.fon == "@" && i + 1 < entrada.size && entrada[i + 1].fon == "m2") {
                val m2 = entrada[i + 1]
                val tot = p.dur + m2.dur
                val tom = ArrayList<IntArray>(p.tom.size + m2.tom.size)
                for (t in p.tom) tom.add(intArrayOf(reposiciona(t[0], p.dur, 0, tot), t[1]))
                for (t in m2.tom) tom.add(intArrayOf(reposiciona(t[0], m2.dur, p.dur, tot), t[1]))
                val pre = p.antes; val preM = m2.antes
                if (preM != null) { if (pre == null) p.antes = preM else pre.addAll(preM) }
                tr.add(Seg(nasalDeA, tot, tom, p.antes))
                trocas++; i += 2; continue
            }
            val alvo = traduzFonema(p.fon)
            if (alvo.size == 1) {        // um só fonema: só troca o nome
                if (alvo[0] != p.fon) trocas++
                tr.add(Seg(alvo[0], p.dur, p.tom, p.antes))
            } else {
                trocas++
                reparte(p, alvo, tr)
            }
            i++
        }
        // Escala a altura (Hz) pelo fator da voz, com mínimo de 1.
        if (fatorTom != 1.0) for (p in tr)
            for (t in p.tom) t[1] = Math.round(t[1].toDouble() * fatorTom).toInt().coerceAtLeast(1)
        return tr
    }

    /**
     * Converte uma posição (0–100) dentro de um fone de `durVogal` ms, que
     * começa `desloc` ms depois do início, numa posição (0–100) dentro de um
     * trecho de `tot` ms. Com `tot` não positivo, devolve a posição intacta.
     */
    private fun reposiciona(posicao: Int, durVogal: Int, desloc: Int, tot: Int): Int =
        (if (tot <= 0) posicao else
            Math.round((desloc + durVogal * posicao / 100.0) * 100.0 / tot).toInt().coerceIn(0, 100))

    /** Divide um fone entre os fonemas de `alvo`, repartindo a duração e
     *  levando cada ponto de tom para o pedaço em que cai. */
    private fun reparte(s: Seg, alvo: List<String>, saida: ArrayList<Seg>) {
        val n = alvo.size; val base = s.dur / n; val resto = s.dur - base * n
        var origem = 0
        for (k in 0 until n) {
            val dur = base + if (k < resto) 1 else 0
            val tom = ArrayList<IntArray>(2)
            for (t in s.tom) {
                val abs = s.dur * t[0] / 100.0
                if (abs >= origem && (abs < origem + dur || k == n - 1))
                    tom.add(intArrayOf(reposiciona(t[0], s.dur, -origem, dur), t[1]))
            }
            saida.add(Seg(alvo[k], dur, tom, if (k == 0) s.antes else null))
            origem += dur
        }
    }

    /** Alternativas de um só fonema que a voz tem, para trocar em junções
     *  sem difone. */
    private fun simples(f: String): List<String> = simplesResolvidas.getOrPut(f) {
        val out = ArrayList<String>(3)
        nasais[f]?.let { if (indice.temFonema(it)) out.add(it) }
        for (alt in alternativas[f] ?: emptyList())
            if (alt.size == 1 && indice.temFonema(alt[0]) && alt[0] !in out) out.add(alt[0])
        out
    }

    /** Tenta garantir que todo par consecutivo exista como difone na voz. */
    private fun repara(tr: MutableList<Seg>) {
        var i = 0
        while (i + 1 < tr.size) {
            val a = tr[i].fon; val b = tr[i + 1].fon
            if (indice.temDifone(a, b)) { i++; continue }
            var ok = false
            for (c in simples(b)) if (indice.temDifone(a, c)) {
                tr[i + 1].fon = c; substituicoes++; ok = true; break
            }
            if (!ok && i > 0) for (c in simples(a))
                if (indice.temDifone(tr[i - 1].fon, c) && indice.temDifone(c, b)) {
                    tr[i].fon = c; substituicoes++; ok = true; break
                }
            if (!ok) {
                // Epêntese plana: schwa, se a voz tiver os dois difones.
                val dur = duracaoDaEmenda(tr[i].dur, tr[i + 1].dur)
                val neu = "@"
                if (indice.temDifone(a, neu) && indice.temDifone(neu, b)) {
                    tr.add(i + 1, Seg(neu, dur, ArrayList(), null)); epenteses++
                } else {
                    // Senão, um silêncio de no máximo 12 ms; conta como forçado
                    // se nem o silêncio tiver difone com os vizinhos.
                    val cala = if (dur > 12) 12 else dur
                    tr.add(i + 1, Seg("_", cala, ArrayList(), null))
                    if (!indice.temDifone(a, "_") || !indice.temDifone("_", b)) reparosForcados++
                }
                i += 2; continue
            }
        }
    }

    /** Duração da epêntese: um quarto da menor borda, entre 15 e 35 ms. */
    private fun duracaoDaEmenda(da: Int, db: Int): Int {
        val quarto = (if (da < db) da else db) / 4
        return when { quarto < 15 -> 15; quarto > 35 -> 35; else -> quarto }
    }

    private fun serializa(s: Seg): String {
        val sb = StringBuilder(24)
        sb.append(s.fon).append(' ').append(s.dur)
        for (t in s.tom) sb.append(' ').append(t[0]).append(' ').append(t[1])
        return sb.toString()
    }
}
