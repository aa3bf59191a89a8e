package br.org.zenverio.tts

object S {
    val vogal = "AEIOUÀÁÂÃÉÊÌÍÓÔÕÙÚÜaeiouàáâãéêìíóôõùúü"
    val consoante = "bcdfghjklmnpqrstvwxyzçñBCDFGHJKLMNPQRSTVWXYZÇÑ"
    val alfabeto = vogal + consoante
    val delimitadores = " ,:;.!?()"
    val pontuacoes = ".,?!;:() "
    val H = "Hh"
    val RL = "RLrl"
    val Sset = "Ss"
    val EI = "EIeiÉÍéí"
    val AO = "AOaoÁÓáóÂÔâô"

    val LMNRZ = "LMNRZlmnrz"
    val NRS = "NRSnrs"

    fun inA(c: Char) = alfabeto.indexOf(c) >= 0
    fun inCons(c: Char) = consoante.indexOf(c) >= 0
    fun inVog(c: Char) = vogal.indexOf(c) >= 0
}
