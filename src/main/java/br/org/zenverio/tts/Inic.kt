/*
 * Loads text rule lines into 256 buckets keyed by the first character of each rule's ctx field, so
 * a caller can fetch only the rules that may start at a given character. init must run before
 * regras is read, and each call discards the rules from earlier calls.
 */
package br.org.zenverio.tts

object Inic {
    val regras: Array<ArrayList<Regra>?> = arrayOfNulls(128 + 128)

    // Splits a rule line of the form "ce(ctx)cd=fon|..."; fields after a missing delimiter stay empty.
    private fun extrai(linha: String): Regra {
        var i = 1
        val sb1 = StringBuilder()
        // Positions are 1-based through the helpers; for example, "a(bc)d=e|f" yields "a", "bc",
        // "d" and "e", and any text after '|' is dropped.
        while (i <= plen(linha) && pcopy(linha, i, 1) != "(") {
            sb1.append(pch(linha, i))
            i++
        }
        if (i > plen(linha)) {
            return Regra(sb1.toString(), "", "", "")
        }
        // Steps past the '(' so it is not copied into the second field.
        i++
        val sb2 = StringBuilder()
        while (i <= plen(linha) && pcopy(linha, i, 1) != ")") {
            sb2.append(pch(linha, i))
            i++
        }
        if (i > plen(linha)) {
            return Regra(sb1.toString(), sb2.toString(), "", "")
        }
        i++
        val sb3 = StringBuilder()
        while (i <= plen(linha) && pcopy(linha, i, 1) != "=") {
            sb3.append(pch(linha, i))
            i++
        }
        if (i > plen(linha)) {
            return Regra(sb1.toString(), sb2.toString(), sb3.toString(), "")
        }
        i++
        val sb4 = StringBuilder()
        while (i <= plen(linha) && pcopy(linha, i, 1) != "|") {
            sb4.append(pch(linha, i))
            i++
        }
        return Regra(
            sb1.toString(),
            sb2.toString(),
            sb3.toString(),
            sb4.toString()
        )
    }

    fun init(linhas: List<String>): Boolean {
        for (i in regras.indices) regras[i] = null
        if (linhas.isEmpty()) return false
        for (lin in linhas) {
            if (lin != "" && lin[0] == ';') continue
            val x = extrai(lin)
            // Masking keeps characters above 255 inside the array, and an empty ctx files the rule
            // under the space bucket.
            val idx = if (plen(x.ctx) > 0) pch(x.ctx, 1).code and 0xff else ' '.code
            if (regras[idx] == null) regras[idx] = ArrayList()
            regras[idx]!!.add(x)
        }
        return true
    }
}
