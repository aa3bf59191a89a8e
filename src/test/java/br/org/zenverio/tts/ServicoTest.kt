/*
 * Runs whole synthesis requests through the service's protected onSynthesizeText, with Gravador
 * recording what reaches the callback. The tests check format, length, chunking, stopping,
 * refusals, and how preferences and bases change the audio. Each test instance builds its own
 * service. Preferences written with commit take effect from the next request on. Pitch is compared
 * by counting sign changes and loudness by the peak sample.
 */
package br.org.zenverio.tts

import android.media.AudioFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

/** A síntese pelo serviço como o Robolectric o cria, com o substituto do MBROLA e as vozes de stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServicoTest {
    private val prefs = Prefs.get(RuntimeEnvironment.getApplication())
    private val servico = Robolectric.buildService(ZenverioTtsService::class.java).create().get()

    private fun fala(texto: String, taxa: Int = 100, tom: Int = 100) = Gravador().also { sintetiza(servico, texto, it, taxa, tom) }
    /**
     * Counts sign changes between neighbouring samples. A higher pitch crosses zero more often
     * over the same span.
     */
    private fun cruzamentos(a: ShortArray) = (1 until a.size).count { (a[it - 1] < 0) != (a[it] < 0) }

    @Test
    fun bomDiaViraAudioDoTamanhoDoPho() {
        val cb = fala("Bom dia.")
        assertEquals(listOf(16000, AudioFormat.ENCODING_PCM_16BIT, 1), cb.inicio)
        // The audio byte count equals the .pho durations times 16 samples per millisecond (16000
        // Hz) times 2 bytes, so 500 ms gives 16000 bytes.
        val ms = phoDe("Bom dia.", Prefs.percDur(0), Prefs.percPitch(0)).sumOf { it.split(' ')[1].toInt() }
        assertEquals(ms * 16 * 2, cb.audio.size())
        assertTrue(cb.amostras().any { it.toInt() != 0 })
        assertTrue(cb.feito)
        assertFalse(cb.erro)
    }

    @Test
    fun linhasSaoFaladasUmaAUmaETextoVazioNaoTemAudio() {
        // Each line is spoken separately, so two lines give exactly the sum of their separate
        // lengths. Empty text still starts and ends, with no audio.
        assertEquals(fala("a").audio.size() + fala("b").audio.size(), fala("a\nb").audio.size())
        val vazio = fala("")
        assertTrue(vazio.inicio != null && vazio.feito && vazio.audio.size() == 0)
    }

    @Test
    fun pedacosNaoPassamDoMaximoDoCallback() {
        val cb = Gravador(maximo = 100)
        sintetiza(servico, "Bom dia.", cb)
        // With a 100-byte maximum, the audio arrives in several chunks, none over 100, that add up
        // to the same total.
        assertTrue(cb.pedacos.size > 1 && cb.pedacos.all { it <= 100 })
        assertEquals(fala("Bom dia.").audio.size(), cb.audio.size())
    }

    @Test
    fun onStopEncerraOAudioNoProximoPedaco() {
        val onStop = ZenverioTtsService::class.java.getDeclaredMethod("onStop").apply { isAccessible = true }
        // onStop runs inside the first chunk's callback. No further chunk follows on either line,
        // and done is still called.
        val cb = Gravador(maximo = 256, aoPedaco = { onStop.invoke(servico) })
        sintetiza(servico, "Bom dia, Maria.\nBoa noite.", cb)
        assertEquals(1, cb.pedacos.size)
        assertTrue(cb.feito)
    }

    @Test
    fun ajustesValemDoProximoPedidoEmDiante() {
        // Sets one preference, speaks, then removes it so the next call starts from the default.
        fun com(chave: String, v: Int, taxa: Int = 100, tom: Int = 100): Gravador {
            prefs.edit().putInt(chave, v).commit()
            return fala("Bom dia.", taxa, tom).also { prefs.edit().remove(chave).commit() }
        }
        assertTrue(com("speed", 10).audio.size() < com("speed", -10).audio.size())
        val maior = { g: Gravador -> g.amostras().maxOf { abs(it.toInt()) } }
        assertTrue(maior(com("volume", 10)) > maior(com("volume", -10)))
        assertTrue(cruzamentos(com("pitch", 10).amostras()) > cruzamentos(com("pitch", -10).amostras()))

        prefs.edit().putBoolean("forca_velocidade", false).putBoolean("forca_tom", false).commit()
        // With both force flags off, the stored speed no longer changes the length at request rate
        // 50, while the request's own rate and pitch do.
        assertEquals(com("speed", 10, taxa = 50).audio.size(), com("speed", -10, taxa = 50).audio.size())
        assertTrue(fala("Bom dia.", taxa = 200).audio.size() < fala("Bom dia.", taxa = 50).audio.size())
        assertTrue(cruzamentos(fala("Bom dia.", tom = 200).amostras()) > cruzamentos(fala("Bom dia.", tom = 50).amostras()))
    }

    @Test
    fun outraBaseTrocaAVozNoProximoPedido() {
        val br4 = fala("Bom dia.")
        assertEquals("br4", MotorZenverio.baseAtual)
        prefs.edit().putString("base", "br1").commit()
        val br1 = fala("Bom dia.")
        assertEquals("br1", MotorZenverio.baseAtual)
        // Changing the base alters the pitch but not the length.
        assertEquals(br4.audio.size(), br1.audio.size())
        // fatorTom 0,5: o tom cai à metade.
        val razao = cruzamentos(br1.amostras()).toDouble() / cruzamentos(br4.amostras())
        assertTrue("$razao", razao in 0.4..0.6)
    }

    @Test
    fun callbackQueRecusaRecebeErroOuParaOAudio() {
        val semInicio = Gravador(aceitaInicio = false)
        sintetiza(servico, "Bom dia.", semInicio)
        // Refusing start ends in error, with no audio.
        assertTrue(semInicio.erro)
        assertEquals(0, semInicio.audio.size())

        val umPedaco = Gravador(maximo = 256, pedacosAceitos = 1)
        sintetiza(servico, "Bom dia.\nBoa noite.", umPedaco)
        // The first 256-byte chunk is accepted and the next is refused. The service then stops
        // sending but reports done, not error.
        assertEquals(listOf(256), umPedaco.pedacos)
        assertTrue(umPedaco.feito && !umPedaco.erro)
    }

    @Test
    fun indiceDaVozExigeAssinaturaEDifones() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(MotorZenverio.prepara(app)) // portug.dfn carregado, sem depender da thread de início
        val br4 = app.assets.open("br4").use { it.readBytes() }
        // The index reads rate 16000, nominal pitch 100, and one entry for each diphone in
        // Prosodia.listaDif.
        val i = IndiceMbrola.de(br4.inputStream())!!
        assertEquals(16000, i.freq)
        assertEquals(100.0, i.tomNominal, 0.0)
        assertEquals(Prosodia.listaDif.size, i.quantidade)
        assertTrue(i.temDifone("m2", "_") && i.temFonema("lh"))
        // Changing the byte at index 5, inside the signature, or cutting the file to 20 bytes
        // makes the parse return null.
        assertEquals(null, IndiceMbrola.de(br4.copyOf().also { it[5] = 'X'.code.toByte() }.inputStream()))
        assertEquals(null, IndiceMbrola.de(br4.copyOf(20).inputStream()))
    }
}
