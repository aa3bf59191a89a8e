/*
 * Rewrites raw Portuguese text into a form a speech engine can read aloud, using a fixed sequence
 * of regex replacements inside aplica. Each match is passed to a private helper that spells out
 * digits, dates, money, phone numbers, web or e-mail addresses, or units in words, padded with
 * spaces. Each pass sees the output of the passes before it, so their order matters.
 */
package br.org.zenverio.tts

/** Normalização mínima de texto cru para fala em português. */
object Normalizacao {

    fun aplica(texto: String): String {
        // Empty input is returned at once; otherwise each pass below receives the previous pass's
        // output.
        if (texto.isEmpty()) return texto
        var t = texto
        // Document numbers and postcodes are spelled first. Once their digits are separated by
        // spaces, the date, phone and unit patterns further down can no longer match them.
        t = CNPJ.replace(t) { m -> digitos(m.groupValues[1] + m.groupValues[2] + m.groupValues[3] + m.groupValues[4] + m.groupValues[5]).let { " cíê ene pê jota " + it + " " } }
        t = CPF.replace(t) { m -> digitos(m.groupValues[1] + m.groupValues[2] + m.groupValues[3] + m.groupValues[4]).let { " cê pê éfe " + it + " " } }
        t = CEP.replace(t) { m -> digitos(m.groupValues[1] + m.groupValues[2]).let { " " + it + " " } }
        // Addresses are spelled before the date, money and percent passes, so their slashes and
        // dots become words and are not read as dates or amounts.
        t = ENDERECO.replace(t) { m -> " ${soletraEndereco(m.value)} " }
        t = DINHEIRO.replace(t) { m -> dinheiro(m.groupValues[1], m.groupValues[2]) }
        // An impossible day or month makes data return null, and the matched text is kept
        // unchanged.
        t = DATA.replace(t) { m -> data(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: m.value }
        t = TELEFONE.replace(t) { m -> telefone(m.groupValues[1], m.groupValues[2], m.groupValues[3]) }
        t = PORCENTO.replace(t) { m -> " ${m.groupValues[1]} por cento " }
        // Only the last digit before the unit is captured and put back. For example, "120km"
        // matches "0km" and becomes "120 quilômetros ".
        t = COM_UNIDADE.replace(t) { m -> unidade(m.groupValues[1], m.groupValues[2]) ?: m.value }
        // Runs last and collapses only runs of the same mark, so "!!!" becomes "!" while "?!"
        // stays as it is.
        t = REPETIDA.replace(t) { m -> m.groupValues[1] }
        return t
    }

    /**
     * Separates every character with a space, so "123" becomes "1 2 3".
     */
    private fun digitos(d: String) = d.toCharArray().joinToString(" ")

    private fun data(dia: String, mes: String, ano: String): String? {
        val d = dia.toIntOrNull() ?: return null
        val m = mes.toIntOrNull() ?: return null
        if (d !in 1..31 || m !in 1..12) return null
        var a = ano.toIntOrNull() ?: return null
        // Years of one or two digits get a century: "24" gives 2024 and "87" gives 1987.
        if (ano.length <= 2) a += if (a < 50) 2000 else 1900
        // Example: "01/03/24" gives " dia primeiro de março de 2024 ".
        val dDita = if (d == 1) "primeiro" else d.toString()
        return " dia $dDita de ${MESES[m - 1]} de $a "
    }

    private fun dinheiro(inteiro: String, centavos: String): String {
        val reais = inteiro.replace(".", "")
        val sb = StringBuilder(" ").append(reais).append(if (reais == "1") " real" else " reais")
        if (centavos.isNotEmpty()) {
            // A single cents digit counts as tens, so "R$ 1.234,5" gives " 1234 reais e 50
            // centavos ". Zero cents are left out.
            val c = (if (centavos.length == 1) "${centavos}0" else centavos).toIntOrNull() ?: 0
            if (c > 0) sb.append(" e ").append(c).append(if (c == 1) " centavo" else " centavos")
        }
        return sb.append(' ').toString()
    }

    private fun telefone(ddd: String, a: String, b: String): String {
        val sb = StringBuilder(" ")
        // The area-code group is empty when the number has no parenthesised prefix, so only two
        // digit groups are spoken.
        if (ddd.isNotEmpty()) sb.append(digitos(ddd)).append(", ")
        sb.append(digitos(a)).append(", ").append(digitos(b)).append(' ')
        return sb.toString()
    }

    private fun unidade(digito: String, sufixo: String): String? {
        val s = sufixo.lowercase()
        // The lowercased suffix must equal an entry exactly. An unknown suffix returns null, and
        // the match is left unchanged.
        for ((u, falada) in UNIDADES) if (s == u) return "$digito $falada "
        return null
    }

    private fun soletraEndereco(e: String): String {
        val sb = StringBuilder(e.length * 2)
        // Each listed punctuation mark becomes a spoken word, a colon becomes a space, and every
        // other character is copied as is.
        for (c in e) when (c) {
            '@' -> sb.append(" arroba ")
            '.' -> sb.append(" ponto ")
            '/' -> sb.append(" barra ")
            '?' -> sb.append(" interrogação ")
            '&' -> sb.append(" e comercial ")
            '=' -> sb.append(" igual ")
            '-' -> sb.append(" traço ")
            '_' -> sb.append(" sublinhado ")
            ':' -> sb.append(" ")
            else -> sb.append(c)
        }
        return sb.toString()
    }

    private val MESES = arrayOf(
        "janeiro", "fevereiro", "março", "abril", "maio", "junho",
        "julho", "agosto", "setembro", "outubro", "novembro", "dezembro",
    )

    private val UNIDADES = listOf(
        "km/h" to "quilômetros por hora",
        "m/s" to "metros por segundo",
        "kwh" to "quilowatt hora",
        "km²" to "quilômetros quadrados",
        "m²" to "metros quadrados",
        "cm²" to "centímetros quadrados",
        "m³" to "metros cúbicos",
        "km" to "quilômetros",
        "kg" to "quilos",
        "mg" to "miligramas",
        "ml" to "mililitros",
        "cm" to "centímetros",
        "mm" to "milímetros",
        "gb" to "gigabytes",
        "mb" to "megabytes",
        "kb" to "quilobytes",
        "tb" to "terabytes",
        "hz" to "hertz",
        "ºc" to "graus",
    )

    // ---- padrões (précompilados) ----
    private val DATA = Regex("\\b(\\d{1,2})[/-](\\d{1,2})[/-](\\d{2,4})\\b")
    /**
     * The integer part is either dot-grouped thousands or plain digits, and cents are optional.
     */
    private val DINHEIRO = Regex("R\\$\\s?(\\d{1,3}(?:\\.\\d{3})+|\\d+)(?:,(\\d{1,2}))?")
    private val PORCENTO = Regex("(\\d+(?:[.,]\\d+)?)\\s?%")
    private val CEP = Regex("\\b(\\d{5})-(\\d{3})\\b")
    private val CPF = Regex("\\b(\\d{3})\\.(\\d{3})\\.(\\d{3})-(\\d{2})\\b")
    private val CNPJ = Regex("\\b(\\d{2})\\.(\\d{3})\\.(\\d{3})/(\\d{4})-(\\d{2})\\b")
    private val TELEFONE = Regex("(?:\\((\\d{2})\\)\\s?)?(\\d{4,5})-(\\d{4})\\b")
    private val ENDERECO = Regex("\\b(?:https?://|www\\.)[^\\s]+|\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b")
    /**
     * The lookahead rejects a suffix that is only the start of a longer word, so "5 casas" is not
     * matched.
     */
    private val COM_UNIDADE = Regex("(\\d)\\s?([A-Za-z²³º/]{1,4})(?![\\p{L}\\p{N}_])")
    private val REPETIDA = Regex("([!?.,;:])\\1{1,}")
}
