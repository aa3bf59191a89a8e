package br.org.zenverio.tts

import android.os.Bundle
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import java.io.ByteArrayOutputStream

/** SynthesisCallback que guarda o que o serviço lhe entrega; pode recusar o início ou um pedaço. */
class Gravador(
    private val maximo: Int = 4096,
    private val aceitaInicio: Boolean = true,
    private val pedacosAceitos: Int = Int.MAX_VALUE,
    private val aoPedaco: () -> Unit = {},
) : SynthesisCallback {
    var inicio: List<Int>? = null
    val audio = ByteArrayOutputStream()
    val pedacos = ArrayList<Int>()
    var feito = false
    var erro = false

    override fun getMaxBufferSize() = maximo
    override fun start(taxa: Int, formato: Int, canais: Int): Int {
        inicio = listOf(taxa, formato, canais)
        return if (aceitaInicio) TextToSpeech.SUCCESS else TextToSpeech.ERROR
    }
    override fun audioAvailable(dados: ByteArray, desloc: Int, tam: Int): Int {
        if (pedacos.size >= pedacosAceitos) return TextToSpeech.ERROR
        pedacos += tam
        audio.write(dados, desloc, tam)
        aoPedaco()
        return TextToSpeech.SUCCESS
    }
    override fun done(): Int { feito = true; return TextToSpeech.SUCCESS }
    override fun error() { erro = true }
    override fun error(codigo: Int) { erro = true }
    override fun hasStarted() = inicio != null
    override fun hasFinished() = feito || erro

    /** Amostras de 16 bits do áudio recebido. */
    fun amostras(): ShortArray {
        val b = audio.toByteArray()
        return ShortArray(b.size / 2) { ((b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)).toShort() }
    }
}

/** Pede ao serviço a síntese de [texto], como o framework faz, pelo onSynthesizeText protegido. */
fun sintetiza(servico: ZenverioTtsService, texto: String, cb: Gravador, taxa: Int = 100, tom: Int = 100) {
    val pedido = SynthesisRequest(texto, Bundle())
    for ((nome, valor) in listOf("setSpeechRate" to taxa, "setPitch" to tom))
        SynthesisRequest::class.java.getDeclaredMethod(nome, Int::class.java).apply { isAccessible = true }.invoke(pedido, valor)
    ZenverioTtsService::class.java
        .getDeclaredMethod("onSynthesizeText", SynthesisRequest::class.java, SynthesisCallback::class.java)
        .apply { isAccessible = true }
        .invoke(servico, pedido, cb)
}

/** Uma linha de texto normalizada e pré-processada, como emiteLinha encadeia o front end. */
fun preparado(texto: String): String =
    Preproc.preProcessa(Normalizacao.aplica(Horario.normaliza(Silenciador.aplica(EmojiCp1252.convert(texto)))))

/** As linhas .pho de uma linha de texto, sem os comentários, como emiteLinha as monta. */
fun phoDe(texto: String, percDur: Double = 1.0, percPitch: Double = 1.0): List<String> {
    val curva = Prosodia.calculaCurvaProsodia(Prosodia.preProsodia(preparado(texto)), true)
    return Prosodia.aplicaProsodia(Portug.compilaFonemas(curva), percDur, percPitch).filter { it != "" && it[0] != ';' }
}
