package br.org.zenverio.tts

object Exc {
    val pal = ArrayList<String>()
    val ali = ArrayList<String>()

    /**
     * Builds the exception dictionary from the loaded lines ("WORD=ALIAS", upper-cased),
     * sorted by word. Returns false when there are no lines.
     */
    fun carrega(linhas: List<String>): Boolean {
        pal.clear()
        ali.clear()
        if (linhas.isEmpty()) return false

        for (line in linhas) {
            var linha = Cp.ansiUpper(line)
            if (linha.isEmpty()) continue

            linha = linha + "|=|" // sentinels stop the scans when '=' or '|' is missing
            var pos = 1
            val palavra = StringBuilder()
            val alias = StringBuilder()
            while (linha[pos - 1] != '=') {
                palavra.append(linha[pos - 1])
                pos++
            }
            pos++
            while (linha[pos - 1] != '|') {
                alias.append(linha[pos - 1])
                pos++
            }
            pal.add(palavra.toString())
            ali.add(alias.toString())
        }

        // sort the pairs by word
        val indices = (0 until pal.size).sortedWith(compareBy { pal[it] })
        val ordemPalavras = ArrayList<String>()
        val ordemAliases = ArrayList<String>()
        for (i in indices) {
            ordemPalavras.add(pal[i])
            ordemAliases.add(ali[i])
        }
        pal.clear()
        pal.addAll(ordemPalavras)
        ali.clear()
        ali.addAll(ordemAliases)
        return true
    }

    /**
     * Resolves a word through the exception list. When it is not found, trailing 'M' or 'S'
     * letters are stripped one at a time and the search is retried; the stripped letters are
     * appended back to the result.
     */
    fun trata(input: String): String {
        var word = input
        var s = ""

        while (true) {
            // single binary search
            var limiteInferior = 0
            var limiteSuperior = pal.size - 1
            var achou = false
            while (limiteInferior <= limiteSuperior) {
                val div = (limiteInferior + limiteSuperior) / 2
                if (word.compareTo(pal[div]) == 0) {
                    achou = true
                    word = ali[div]
                    break
                } else if (word.compareTo(pal[div]) > 0) {
                    limiteInferior = div + 1
                } else {
                    limiteSuperior = div - 1
                }
            }
            if (achou) break
            if (word.isEmpty()) break
            val caractere = word[word.length - 1]
            if (caractere == 'M' || caractere == 'S') {
                s = "$caractere$s"
                word = word.substring(0, word.length - 1)
                if (word.isEmpty()) break
                continue // tries once more without the ending
            }
            break
        }
        return word + s
    }
}
