/*
 * Converts raw Brazilian Portuguese text into a speakable form for the synthesizer by rewriting
 * numbers, ordinals, abbreviations and symbols as words. preProcessa walks the text with a 1-based
 * cursor and dispatches each token to a handler. Digits go to numeroParaTexto, which parses digits
 * and ordinal suffixes and then calls numeroParaString or ordinal. Words may be looked up in the
 * abbreviation table, and other characters go to soletragem for their names. numeroParaString
 * splits a value into five 3-digit blocks, rendered by conv3 and convmil. The abbreviation table
 * is shared object state: inicAbrev must fill it before buscaAbreviatura returns anything, and
 * each call replaces the previous contents.
 */
package br.org.zenverio.tts

/**
 * Pré-processador de texto para TTS em português brasileiro.
 *
 * Transforma texto bruto (números por extenso, abreviaturas, sinais de pontuação) em uma forma
 * fonética adequada para o sintetizador de fala.
 *
 * Estado: abreviaturas ficam num [HashMap] chaveado em maiúsculas com valores já trimados.
 */
object Preproc {

    // ------------------------------------------------------------------ tabelas de palavras --------
    val tabUnid = arrayOf("zero", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove")
    /**
     * Indexed by the unit digit when the tens digit is 1, so index 0 is "dez" and index 9 is
     * "dezenove".
     */
    val tabDez = arrayOf("dez", "onze", "doze", "treze", "quatorze", "quinze", "dezesseis",
        "dezessete", "dezoito", "dezenove")
    /**
     * Indices 0 and 1 stay empty because a tens digit of 0 adds nothing and a tens digit of 1 is
     * read from tabDez.
     */
    val tabDezena = arrayOf("", "", "vinte", "trinta", "quarenta", "cinqüenta", "sessenta",
        "setenta", "oitenta", "noventa")
    /**
     * Index 0 holds "cem", which is returned only for the exact block "100". Every other hundreds
     * digit d uses index d, so any other 1xx reads "cento".
     */
    val tabCentena = arrayOf("cem", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos",
        "seiscentos", "setecentos", "oitocentos", "novecentos")
    /**
     * Indexed by block position from trillions (0) to units (4). The trailing space lets conv3
     * results be concatenated directly, and the units entry is empty so that block gets no suffix.
     */
    val tabMil = arrayOf("trilhão ", "bilhão ", "milhão ", "mil ", "")
    /**
     * Plural suffixes, chosen by conv3 whenever the block is not "001". "mil" has no plural, so
     * index 3 matches tabMil.
     */
    val tabMils = arrayOf("trilhões ", "bilhões ", "milhões ", "mil ", "")

    const val E = " e "
    const val TRACO = "traço"

    /** Abreviaturas: chave = forma de entrada (maiúsculas), valor = expansão (já trimado). */
    private val abrevMap = HashMap<String, String>()

    // sandhi: guarda se o último bloco de 3 dígitos usou "e"
    private var posConector = false

    // ------------------------------------------------------------------ abreviaturas e cardinais --

    /**
     * Carrega abreviaturas a partir de linhas formato `chave=Novo Texto` (linhas vazias ou iniciadas
     * por ';' são ignoradas). Retorna false se não houver linhas.
     */
    fun inicAbrev(linhas: List<String>): Boolean {
        // Clearing first means each call replaces the table, and an empty list leaves it empty
        // while returning false.
        abrevMap.clear()
        if (linhas.isEmpty()) return false
        for (s0 in linhas) {
            val s = ptrim(s0)
            // Lines are trimmed before the blank and ';' checks, so indented comment lines are
            // skipped too.
            if (s == "" || s[0] == ';') continue
            val ppos = ppos("=", s)
            // ppos gives 0 when the line has no '=', and such lines are ignored.
            if (ppos == 0) continue
            // Keys pass through the same Cp.ansiUpper call here and in buscaAbreviatura, which
            // keeps stored keys and lookups comparable.
            val chave = Cp.ansiUpper(ptrim(pcopy(s, 1, ppos - 1)))
            // The first definition of a key wins and later duplicates are ignored. The value is
            // the trimmed text after '=', so "sr = senhor" stores "senhor".
            if (chave !in abrevMap) abrevMap[chave] = ptrim(pcopy(s, ppos + 1, 999))
        }
        return true
    }

    /** Busca uma abreviatura (não diferencia maiúsc/minúsc). Retorna "" se não achou. */
    fun buscaAbreviatura(palavra: String): String = abrevMap[Cp.ansiUpper(palavra)] ?: ""

    /** Converte um bloco de 3 dígitos (centena-dezena-unidade) para texto, considerando sandhi. */
    private fun convmil(s: String): String {
        var result = ""
        // An all-zero block yields "" so that conv3 and numeroParaString can skip it.
        if (s == "000") return result
        if (s == "100") return tabCentena[0]
        if (s[0] != '0') {
            // Hundreds word by digit, e.g. "3xx" gives "trezentos".
            result = tabCentena[s[0] - '0']
            // A block like "200" stops here as "duzentos". Otherwise " e " joins the rest, so
            // "205" gives "duzentos e cinco".
            if (pcopy(s, 2, 2) == "00") return result
            result += E
            posConector = true
        }
        // A tens digit of 1 selects a teens word and ends the block, so "115" gives "cento e
        // quinze".
        if (s[1] == '1') {
            result += tabDez[s[2] - '0']
            return result
        } else if (s[1] != '0') {
            // For "042" this adds "quarenta", then " e " and "dois". For "040" the next check
            // returns just "quarenta".
            result += tabDezena[s[1] - '0']
            if (pcopy(s, 3, 1) == "0") return result
            result += E
            posConector = true
        }
        // A unit digit of 0 adds nothing.
        if (s[2] > '0') result += tabUnid[s[2] - '0']
        return result
    }

    /** Converte o bloco de 3 dígitos `iCc` (0=mais alto, trilhões .. 4=mais baixo) para texto. */
    private fun conv3(s: String, iCc: Int): String {
        // Block iCc occupies 1-based characters iCc*3+1 to iCc*3+3 of the 15-digit string, so
        // iCc=3 reads characters 10 to 12, the thousands.
        val trio = pcopy(s, iCc * 3 + 1, 3)
        var r = convmil(trio)
        // The units block (iCc 4) has no suffix and is returned bare, without a trailing space.
        if (tabMil[iCc] == "") return r
        // An empty block gets no suffix, so "000" in the millions position contributes nothing.
        if (trio == "000") return r
        // Exactly one unit takes the singular: "001" at iCc 2 gives "um milhão ", while "002"
        // gives "dois milhões ".
        val sufixo = if (trio == "001") tabMil[iCc] else tabMils[iCc]
        return "$r $sufixo"
    }

    /** Converte um inteiro para seu texto por extenso. */
    fun numeroParaString(v: Long): String {
        // Zero is the only value for which every block is empty, so it is answered directly.
        if (v == 0L) return tabUnid[0]
        // Left-padding with 14 zeros guarantees at least 15 characters. Only the last 15 are
        // taken, so only the lowest 15 digits are converted.
        val s = "00000000000000$v"
        // os últimos 15 dígitos, em 5 blocos de 3
        val s1 = pcopy(s, s.length - 14, 15)

        // For 1234 the blocks are "000","000","000","001","234", rendered as "", "", "", "um mil "
        // and "duzentos e trinta e quatro".
        val c3 = Array(5) { iCc -> conv3(s1, iCc) }
        var maiorMil = 4
        // maiorMil ends as the index of the last non-empty block, which is 4 in the 1234 example.
        for (iCc in 0..4) if (c3[iCc] != "") maiorMil = iCc
        var result = ""
        var emissor = ""
        for (iCc in 0..maiorMil) {
            posConector = false
            // Only the last non-empty block is preceded by "e ", and only after an earlier block
            // was emitted. So 1234 gives "um mil " + "e duzentos e trinta e quatro". Other blocks
            // are joined directly, relying on their suffix space.
            result += if (iCc == maiorMil && c3[iCc] != "") emissor + c3[iCc] else c3[iCc]
            if (c3[iCc] != "") emissor = "e "
        }
        // "um mil ..." vira "mil ..." (mas "um milhão" fica)
        if (pcopy(result, 1, 6) == "um mil" && pcopy(result, 1, 7) != "um milh")
            result = pdelete(result, 1, 3)
        return result
    }

    // ------------------------------------------------------------------ ordinais -------------------
    private val ord1 = arrayOf("", "primeiro", "segundo", "terceiro", "quarto", "quinto",
        "sexto", "sétimo", "oitavo", "nono")
    private val ord10 = arrayOf("", "décimo", "vigésimo", "trigésimo", "quadragésimo",
        "quinquagésimo", "sexagésimo", "septuagésimo", "octagésimo", "nonagésimo")
    private val ord100 = arrayOf("", "centésimo", "ducentésimo", "tricentésimo", "quadrigentésimo",
        "quingentésimo", "seiscentésimo", "septigentésimo", "octigentésimo", "nongentésimo")
    private const val MILESIMO = "milésimo"

    /** Para o gênero 'f', troca o 'o' final por 'a'. */
    private fun ordinalFem(genero: Char, ord: String): String {
        var r = ord
        // Relies on every table word and MILESIMO ending in 'o', so "primeiro" becomes "primeira".
        if (genero == 'f') r = r.substring(0, r.length - 1) + "a"
        return r
    }

    /** Converte um inteiro para ordinal no gênero dado ('m' ou 'f'); a partir de 2000, cardinal. */
    fun ordinal(nIn: Long, genero: Char): String {
        // Values from 2000 up are read as cardinals, so "2000º" becomes "dois mil".
        if (nIn >= 2000) return numeroParaString(nIn)

        var n = nIn
        if (n == 0L) return "zero"

        // Digits are peeled from the right. Because n is below 2000 here, m is 0 or 1.
        var u = (n % 10).toInt(); n /= 10
        var d = (n % 10).toInt(); n /= 10
        var c = (n % 10).toInt(); n /= 10
        var m = (n % 10).toInt()

        var result = ""
        // Each nonzero digit adds a word, built from the right with spaces, and zero digits are
        // skipped. 1230 masculine gives "milésimo ducentésimo trigésimo"; 21 feminine gives
        // "vigésima primeira".
        if (u > 0) result = ordinalFem(genero, ord1[u]) + " "

        if (d > 0) result = ordinalFem(genero, ord10[d]) + " " + result

        if (c > 0) result = ordinalFem(genero, ord100[c]) + " " + result

        if (m > 0) result = ordinalFem(genero, MILESIMO) + " " + result

        // Removes the trailing space left by the lowest word added.
        return ptrim(result)
    }

    // ------------------------------------------------------------------ pré-processamento ----------

    /**
     * Casa `\d{1,3}(\.\d{3})+` a partir de `ini` (1-based), sem dígito logo após e sem '.' seguido
     * de dígito no fim. Retorna o tamanho (0 se não casar).
     */
    private fun corridaAgrupada(texto: String, ini: Int): Int {
        var pos = ini
        var digs = 0
        // Takes up to three leading digits. A fourth digit right after them fails the next check,
        // so "1234.567" returns 0.
        while (digs < 3 && pch(texto, pos) in '0'..'9') {
            pos++; digs++
        }
        // limite depois dos dígitos iniciais (sem dígito logo após)
        if (digs == 0) return 0
        if (pch(texto, pos) in '0'..'9') return 0
        // repetições grupo = ".\d{3}"
        var grupos = 0
        while (true) {
            // Each group must be '.' plus exactly three digits not followed by a fourth.
            // "1.234.567" advances twice and returns 9, while "1.2345" finds no group and returns
            // 0.
            if (pch(texto, pos) != '.') break
            if (pch(texto, pos + 1) !in '0'..'9') break
            if (pch(texto, pos + 2) !in '0'..'9') break
            if (pch(texto, pos + 3) !in '0'..'9') break
            // depois do grupo, NÃO pode seguir dígito
            if (pch(texto, pos + 4) in '0'..'9') break
            pos += 4
            grupos++
        }
        if (grupos == 0) return 0
        // um '.' seguido de dígito logo após a corrida invalida o agrupamento
        if (pch(texto, pos) == '.' && pch(texto, pos + 1) in '0'..'9') return 0
        return pos - ini
    }

    /**
     * Converte um número a partir da posição `iRef[0]` (1-based). Avança `iRef[0]` para além do número.
     */
    fun numeroParaTexto(texto: String, iRef: IntArray): String {
        var i = iRef[0]
        var result = ""
        // negativo? (varrer até o fim do número: '-' ou dígito)
        var negativo = false
        // Scanning across digits and '-' finds the end of the token. Any '-' inside it, as in
        // "12-34", switches to digit-by-digit reading.
        var k = i
        while (k <= texto.length) {
            if (pch(texto, k) == '-') {
                negativo = true
            } else if (pch(texto, k) !in '0'..'9') break
            k++
        }
        if (negativo) {
            var j = i
            while (j < k) {
                // "12-34" gives " um dois traço três quatro", and the cursor moves past the whole
                // token.
                result += if (pch(texto, j) == '-') " " + TRACO else " " + tabUnid[pch(texto, j) - '0']
                j++
            }
            iRef[0] = j
            return result
        }
        // zero(s) à esquerda (só zeros seguidos de outro dígito)
        while (i < texto.length && pch(texto, i) == '0' && pch(texto, i + 1) in '0'..'9') {
            result += tabUnid[0] + " "
            i++
        }
        // corrida de dígitos com agrupamento de milhar opcional (.NNN)
        val tamAg = corridaAgrupada(texto, i)
        val limFim = i + tamAg
        var num = 0L
        var pos = i
        var posAposNum = i
        while (pos <= texto.length) {
            val c = pch(texto, pos)
            if (c in '0'..'9') {
                // Accumulation stops at the 15 digits that numeroParaString reads, well before
                // num*10 could overflow a Long. Any later digits are left unconsumed at posAposNum.
                if (num >= 100_000_000_000_000L) break
                num = num * 10 + (c - '0')
                pos++
                posAposNum = pos
            } else if (c == '.') {
                if (pos < limFim) { pos++; continue } else break
            } else break
        }
        // ordinal? (deve vir imediatamente; se não vier, deixa para a soletração)
        if (posAposNum <= texto.length && pch(texto, posAposNum) != ' ') {
            // testa, em ordem
            if (pch(texto, posAposNum) == 'º') { // 'º'
                // A marker right after the digits turns the number into an ordinal, and the cursor
                // skips the marker: "1º" gives "primeiro" and "2ª" gives "segunda". A space after
                // the digits skips every test.
                iRef[0] = posAposNum + 1
                return ordinal(num, 'm')
            }
            if (pch(texto, posAposNum) == 'ª') { // 'ª'
                iRef[0] = posAposNum + 1
                return ordinal(num, 'f')
            }
            // The letter forms need their dot, so "2a." is an ordinal. "2a" falls through to the
            // cardinal "dois", with the cursor left at 'a'.
            if (pcopy(texto, posAposNum, 2) == "o.") {
                iRef[0] = posAposNum + 2
                return ordinal(num, 'm')
            }
            if (pcopy(texto, posAposNum, 2) == "a.") {
                iRef[0] = posAposNum + 2
                return ordinal(num, 'f')
            }
            // Plural forms add "s", so "3os." gives "terceiros" and "4as." gives "quartas".
            if (pcopy(texto, posAposNum, 3) == "os.") {
                iRef[0] = posAposNum + 3
                return ordinal(num, 'm') + "s"
            }
            if (pcopy(texto, posAposNum, 3) == "as.") {
                iRef[0] = posAposNum + 3
                return ordinal(num, 'f') + "s"
            }
        }
        // Cardinal path: the cursor stops right after the digits, and any leading-zero words come
        // first, so "007" gives "zero zero sete".
        iRef[0] = posAposNum
        result += numeroParaString(num)
        return result
    }

    // ------------------------------------------------------------------ soletração -----------------
    private val nomesLetras = arrayOf(
        "espaço", "exclamação", "aspas", "sustenido", "cifrão", "porcento", "é comercial",
        "apóstrofo", "abre parênteses", "fecha parênteses", "asterisco", "mais", "vírgula",
        "traço", "ponto", "barra", "zéro", "um", "dois", "três", "quatro", "cinco", "seis", "séte",
        "oito", "nóve", "dois pontos", "ponto e vírgula", "menor que", "igual", "maior que",
        "interrogação", "arrôba", "a", "bê", " sê", " dê", "é", "éfe", "jê", "agá", "i", "jóta",
        "cá", "éle", "ême", "êne", "ó", "pê", "quê", "érre", "ésse", "tê", "u", "vê", "dábliu",
        "xis", "ípsilon", "zê", "abre colchete", "raiz", "fecha colchete", "circunflexo",
        "sublinhado", "crase", "a", "bê", " sê", " dê", "é", "éfe", "jê", "agá", "i", "jóta", "cá",
        "éle", "ême", "êne", "ó", "pê", "quê", "érre", "ésse", "tê", "u", "vê", "dábliu", "xis",
        "ípsilon", "zê", "abre chave", "barra vertical", "fecha chave", "til"
    )

    private val nomesAcentuadas = arrayOf(
        "A grave", "A agudo", "A circunflexo", "A com til", "A com trema", "A bola", "A É",
        "Cê cedilha", "É grave", "É agudo", "É circunflexo", "É com trema", "I grave",
        "I agudo", "I circunflexo", "I com trema", "Dê cortado", "N com til", "Ó grave",
        "Ó agudo", "Ó circunflexo", "Ó com til", "Ó tremado", "vezes", "Ó cortado",
        "U grave", "U agudo", "U circunflexo", "U com trema"
    )

    private val nomesEspeciais = arrayOf(
        "exclamação reversa", "centavos de dólar", "libras", "símbolo de moeda", "iene",
        "barra interrompida", "parágrafo", "trema", "copyright", "ordinal feminino",
        "Aspas esquerdas", "negação", "hífen", "Marca registrada", "mácron", "grau",
        "mais ou menos", "elevado ao quadrado", "elevado ao cubo", "acento agudo", "mi", "pi",
        "ponto no meio", "cedilha", "expoente um", "ordinal masculino", "aspas direitas",
        "um quarto", "um meio", "três quartos", "interrogação reversa"
    )

    /**
     * Converte um caractere na soletração por extenso, pelas faixas `$20..$7E`, `$C0..$DC` e
     * `$A1..$BF`; minúsculas acentuadas usam o nome da maiúscula; fora dessas faixas, "".
     */
    fun soletragem(c: Char): String {
        val b = c.code // código Latin-1; acima de 0xFF, nenhuma faixa casa
        return when {
            // Printable ASCII maps by offset from the space character. 'A' (0x41) is index 33 and
            // 'a' (0x61) is index 65, and both read "a".
            b in 0x20..0x7E         -> nomesLetras[b - 0x20]
            // Covers 0xC0 to 0xDC (29 names), so 0xDD to 0xDF fall through and return "".
            b in 0xC0..0xDC         -> nomesAcentuadas[b - 0xC0]
            b in 0xA1..0xBF         -> nomesEspeciais[b - 0xA1]
            // Lowercase Latin-1 maps to the code 32 below it. 'é' (0xE9) reads as 0xC9, "É agudo",
            // and 0xF7 as 0xD7, "vezes".
            b in 0xE0..0xFF         -> soletragem((b - 32).toChar())
            else                    -> ""
        }
    }

    // ------------------------------------------------------------------ disparador ----------------

    /** Expande abreviaturas, números e sinais de pontuação em pseudo-grafia. */
    fun preProcessa(textoIn: String): String {
        var texto = textoIn
        // A single-character input is replaced by its spoken name, which is then processed as
        // ordinary text, so "@" becomes "arrôba".
        if (texto.length == 1) texto = soletragem(texto[0])
        var pos = 1
        val b = StringBuilder(textoIn.length + 32)
        var processou: Boolean
        // The numeric parsers take the cursor in a one-element array so they can hand back the new
        // position.
        fun posRefIntArray(): IntArray = intArrayOf(pos)
        fun append(s: String) { b.append(s) }

        while (pos <= texto.length) {
            processou = false
            // " - " isolado vira pausa (vírgula)
            if (!processou && pcopy(texto, pos - 1, 3) == " - ") {
                append(","); pos++; processou = true; continue
            }
            // '-' seguido de algarismo: número negativo
            if (!processou && pch(texto, pos) == '-' && texto.length > pos && pch(texto, pos + 1) in '0'..'9') {
                append("menos "); pos++; processou = true; continue
            }
            // número ou ordinal (caractere de dígito)
            if (!processou && pch(texto, pos) in '0'..'9') {
                val posRef = posRefIntArray()
                val extenso = numeroParaTexto(texto, posRef)
                // The number words are padded with spaces so they stay apart from neighbouring
                // words.
                append(" ")
                append(extenso)
                append(" ")
                pos = posRef[0]
                // Decimal reading is attempted only when at least one character follows the
                // number.
                var tenteLer = pos <= (texto.length - 1)
                while (tenteLer) {
                    // vírgula ou ponto entre algarismos: lê "vírgula"/"ponto" e a parte seguinte
                    if ((pch(texto, pos) == ',' && pch(texto, pos + 1) in '0'..'9') || pch(texto, pos) == '.') {
                        // A '.' not followed by a digit ends the number and is left for later
                        // handling.
                        if (pch(texto, pos + 1) !in '0'..'9') break
                        if (pch(texto, pos) == ',') append("vírgula ") else append("ponto ")
                        pos++
                        val posRef2 = posRefIntArray()
                        val extenso2 = numeroParaTexto(texto, posRef2)
                        append(extenso2); append(" ")
                        pos = posRef2[0]
                        tenteLer = pos <= (texto.length - 1)
                    } else break
                }
                processou = true
                continue
            }
            // palavra com letras
            if (!processou && S.inA(pch(texto, pos))) {
                // copia as letras da palavra (um hífen após cada letra é incluído)
                val ini = pos
                // okNaoIsolada stays true only while every character of the word passes S.inCons.
                var okNaoIsolada = true
                // A '-' right after an accepted character is absorbed into the word, so "a-b" is
                // taken as one token.
                while (pos <= texto.length && S.inA(pch(texto, pos))) {
                    if (!S.inCons(pch(texto, pos))) okNaoIsolada = false
                    pos++
                    if (pos <= texto.length && pch(texto, pos) == '-') pos++
                }
                var p = pcopy(texto, ini, pos - ini)
                // só consoantes: soletra, salvo se for abreviatura conhecida seguida de '.'
                if (okNaoIsolada && (pcopy(texto, pos, 1) != "." || buscaAbreviatura(p) == "")) {
                    var ps = ""
                    for (j in ini..pos - 1) ps += " " + soletragem(pch(texto, j))
                    p = ps
                }
                if (pos <= texto.length && pch(texto, pos) == '.') {
                    // The lookup runs only when the '.' is followed by a space or a digit. On a
                    // hit the expansion replaces the word and the '.' is consumed; otherwise the
                    // word is appended and the '.' is handled on a later pass.
                    val abr = if (pcopy(texto, pos, 2) == ". " || pch(texto, pos + 1) in '0'..'9') buscaAbreviatura(p) else ""
                    if (abr != "") {
                        append(abr); pos++
                    } else append(p)
                } else append(p)
                processou = true
                continue
            }
            // reticências
            if (!processou && pcopy(texto, pos, 3) == "...") {
                // Three dots are kept as an ellipsis with a trailing space and skipped as a unit.
                append("... "); pos += 3; processou = true; continue
            }
            // '.' entre letras ou entre algarismos (ex.: nomes de arquivo) é soletrado
            val antes: Char = if (pos > 1) pch(texto, pos - 1) else '\u0000'
            val depois = pch(texto, pos + 1)
            // True when the character sits between two characters accepted by S.inA, or between
            // two digits.
            val nomeArquivo = (S.inA(antes) && S.inA(depois)) ||
                (antes in '0'..'9' && depois in '0'..'9')
            // Such a '.' is spoken by name with surrounding spaces. The pos check keeps a final
            // '.' out of this branch.
            if (pch(texto, pos) == '.' && pos < texto.length && nomeArquivo) {
                append(" "); append(soletragem(pch(texto, pos))); append(" ")
            } else if (S.pontuacoes.indexOf(pch(texto, pos)) >= 0) {
                // Characters listed in S.pontuacoes pass through unchanged.
                append(pch(texto, pos).toString())
            } else if (pch(texto, pos) != '\r' && pch(texto, pos) != '\n' && pch(texto, pos) != '\t') {
                // demais símbolos: soletra
                append(" ")
                // Any other character except CR, LF and tab is spelled by name; those three are
                // dropped.
                append(soletragem(pch(texto, pos)))
                append(" ")
            }
            // Every fallback path consumes exactly one character.
            pos++
        }
        return b.toString()
    }

}
