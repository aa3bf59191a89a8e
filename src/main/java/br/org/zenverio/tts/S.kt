package br.org.zenverio.tts

/** Charsets e constantes auxiliares do motor (caracteres ANSI). */
object S {
    // vogais maiusculas/minusculas com e sem til+acento (chars ANSI com acento)
    val vogal =
        "AEIOU" + "\u00C0\u00C1\u00C2\u00C3" +      // À Á Â Ã
        "\u00C9\u00CA" +                            // É Ê
        "\u00CC\u00CD" +                            // Ì Í
        "\u00D3\u00D4\u00D5" +                      // Ó Ô Õ
        "\u00D9\u00DA" +                            // Ù Ú
        "\u00DC" +                                  // Ü
        "aeiou" + "\u00E0\u00E1\u00E2\u00E3" +      // à á â ã
        "\u00E9\u00EA" +                            // é ê
        "\u00EC\u00ED" +                            // ì í
        "\u00F3\u00F4\u00F5" +                      // ó ô õ
        "\u00F9\u00FA" +                            // ù ú
        "\u00FC"                                    // ü

    val consoante =
        "bcdfghjklmnpqrstvwxyz" + "\u00E7\u00F1" +  // ç ñ
        "BCDFGHJKLMNPQRSTVWXYZ" + "\u00C7\u00D1"     // Ç Ñ

    val alfabeto = vogal + consoante
    val delimitadores = " ,:;.!?()"
    val pontuacoes = ".,?!;:() "

    val H = "Hh"
    val RL = "RLrl"
    val Sset = "Ss"
    val EI = "EIei" + "\u00C9\u00CD\u00E9\u00ED"   // EIei + É Í é í
    val AO = "AOao" + "\u00C1\u00D3\u00E1\u00F3" + "\u00C2\u00D4\u00E2\u00F4" // AOao+ÁÓáó+ÂÔâô
    val LMNRZ = "LMNRZlmnrz"
    val NRS = "NRSnrs"

    fun inA(c: Char) = alfabeto.indexOf(c) >= 0
    fun inVog(c: Char) = vogal.indexOf(c) >= 0
    fun inCons(c: Char) = consoante.indexOf(c) >= 0
}
