/*
 * Implements the Android text-to-speech engine service: it answers language and voice queries and
 * turns each synthesis request into 16-bit mono PCM streamed through the framework callback.
 * Settings are read from SharedPreferences into volatile fields on creation and again whenever a
 * preference changes, so the synthesis thread sees the latest values. Text is spoken line by line,
 * and each line passes through a chain of text transforms and a prosody curve. The curve is split
 * at pauses into segments that MotorZenverio.fala renders and hands to a consumer, which forwards
 * audio in pieces the framework accepts. A stop flag set by onStop is checked between lines,
 * between segments and between audio pieces.
 */
package br.org.zenverio.tts

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import android.speech.tts.Voice
import android.content.SharedPreferences

class ZenverioTtsService : TextToSpeechService() {

    private lateinit var prefs: SharedPreferences
    /**
     * Set by onStop and cleared at the start of each request; every synthesis loop polls it, so a
     * stop ends output at the next line, segment or audio piece.
     */
    @Volatile private var stopRequested = false

    @Volatile private var idiomaAtual: Array<String> = arrayOf("por", "BRA", "")

    /**
     * Cached settings, written by releAjustes when preferences change and read by
     * onSynthesizeText, hence volatile; forcaVel and forcaTom choose between these values and the
     * request's own rate and pitch.
     */
    @Volatile private var percDur = 0.64
    @Volatile private var percPitch = 1.0
    @Volatile private var volRatio = 1.0f
    @Volatile private var forcaVel = true
    @Volatile private var forcaTom = true

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; any preference
     * change rereads all settings and clears the engine cache.
     */
    private val ouvinte = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        releAjustes()
        MotorZenverio.limpaCache()
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs.get(this)
        releAjustes()
        prefs.registerOnSharedPreferenceChangeListener(ouvinte)
        // Warms the engine up in the background so the first request waits less; failures are
        // ignored here because onSynthesizeText calls prepara again and reports an error if it
        // returns false.
        Thread({ try { MotorZenverio.prepara(this) } catch (_: Throwable) {} }, "zenverio-init")
            .apply { priority = Thread.NORM_PRIORITY; isDaemon = true }.start()
    }

    override fun onDestroy() {
        try { prefs.unregisterOnSharedPreferenceChangeListener(ouvinte) } catch (_: Throwable) {}
        super.onDestroy()
    }

    private fun releAjustes() {
        percDur = Prefs.percDur(Prefs.speed(prefs))
        percPitch = Prefs.percPitch(Prefs.pitch(prefs))
        volRatio = Prefs.ganhoDaVoz(prefs)
        forcaVel = Prefs.forcaVelocidade(prefs)
        forcaTom = Prefs.forcaTom(prefs)
    }

    /**
     * Accepts any non-empty language and reports the level by which parts were given: ("por",
     * "BRA", "") yields LANG_COUNTRY_AVAILABLE, and any non-empty variant yields
     * LANG_COUNTRY_VAR_AVAILABLE even without a country.
     */
    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?): Int {
        if (lang.isNullOrEmpty()) return TextToSpeech.LANG_NOT_SUPPORTED
        return if (variant.isNullOrEmpty()) {
            if (country.isNullOrEmpty()) TextToSpeech.LANG_AVAILABLE else TextToSpeech.LANG_COUNTRY_AVAILABLE
        } else TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
    }

    override fun onLoadLanguage(lang: String?, country: String?, variant: String?): Int {
        // The triple is stored before the check, so a null language is still recorded as "por"
        // while the result is LANG_NOT_SUPPORTED.
        idiomaAtual = arrayOf(lang ?: "por", country ?: "", variant ?: "")
        return onIsLanguageAvailable(lang, country, variant)
    }

    override fun onGetLanguage(): Array<String> = idiomaAtual

    override fun onGetVoices(): List<Voice> = Vozes.catalogo()

    override fun onGetDefaultVoiceNameFor(lang: String?, country: String?, variant: String?): String? =
        Vozes.nome(lang, country)

    override fun onIsValidVoiceName(voiceName: String?): Int =
        if (Vozes.valido(voiceName)) TextToSpeech.SUCCESS else TextToSpeech.ERROR

    override fun onLoadVoice(voiceName: String?): Int =
        if (!Vozes.valido(voiceName)) TextToSpeech.ERROR else {
            idiomaAtual = Vozes.triplo(voiceName)
            TextToSpeech.SUCCESS
        }

    override fun onStop() { stopRequested = true }

    override fun onSynthesizeText(request: SynthesisRequest, callback: SynthesisCallback) {
        // Cleared per request, so a stop aimed at an earlier request does not cancel this one.
        stopRequested = false

        if (!MotorZenverio.prepara(this)) { callback.error(); return }

        // Troca a base de vozes se a preferência mudou.
        val base = Prefs.base(prefs)
        if (base != MotorZenverio.baseAtual) MotorZenverio.trocaBase(this, base)

        val text = request.charSequenceText?.toString().orEmpty()
        // With the app's settings forced, the request's speechRate and pitch are ignored;
        // otherwise they are mapped through Prefs.
        val pd = if (forcaVel) percDur else Prefs.percDurDoSistema(request.speechRate)
        val pp = if (forcaTom) percPitch else Prefs.percPitchDoSistema(request.pitch)
        val vol = volRatio

        // Announces mono 16-bit PCM at the engine's rate; audioAvailable may only follow a
        // successful start.
        if (callback.start(MotorZenverio.freq, AudioFormat.ENCODING_PCM_16BIT, 1) != TextToSpeech.SUCCESS) {
            callback.error(); return
        }

        // Maior trecho entregue por audioAvailable(); 4096 se o framework não informar o tamanho.
        val maxBuf = if (callback.maxBufferSize > 0) callback.maxBufferSize else 4096
        val abortar: () -> Boolean = { stopRequested }
        val consumidor = MotorZenverio.Consumidor { dados, inicio, qtd ->
            // Entrega todo o `qtd` em pedaços de até maxBuf, salvo se pedirem para parar.
            var off = inicio
            var resta = qtd
            var ok = true
            // Example: qtd 10000 with maxBuf 4096 goes out as 4096, 4096 and 1808; a stop leaves
            // the rest unsent but still returns true, while a refused piece returns false.
            while (resta > 0 && !stopRequested) {
                val lim = if (maxBuf < resta) maxBuf else resta
                if (callback.audioAvailable(dados, off, lim) != TextToSpeech.SUCCESS) { ok = false; break }
                off += lim; resta -= lim
            }
            ok
        }

        // Fala LINHA a LINHA.
        var i = 0
        val n = text.length
        // Using <= lets the text after the last newline, or an empty text, form a final line:
        // "a\nb" yields "a" then "b", and "a\n" yields "a" then an empty line that emiteLinha
        // skips.
        while (i <= n && !stopRequested) {
            val j = text.indexOf('\n', i).let { if (it < 0) n else it }
            // A false result means audio was refused or MotorZenverio.fala failed, so the remaining
            // lines are dropped.
            if (!emiteLinha(text.substring(i, j), pd, pp, vol, abortar, consumidor)) break
            i = j + 1
        }
        // Called after the loop on stop, failure and normal end alike, so every started request is
        // closed.
        callback.done()
    }

    // Emite UMA linha (sem quebras de linha).
    // Returns false if a chunk was not accepted (caller aborted / engine error).
    private fun emiteLinha(
        texto: String,
        pd: Double,
        pp: Double,
        vol: Float,
        abortar: () -> Boolean,
        consumidor: MotorZenverio.Consumidor,
    ): Boolean {
        // Empty input, text emptied by normalization, or an empty prosody curve all count as
        // success, so the caller simply moves on to the next line.
        if (texto.isEmpty()) return true

        // 1. emoji → nome PT-BR
        val converted = EmojiCp1252.convert(texto)
        // 2. símbolo que não é fala → palavra falada
        val silenciado = Silenciador.aplica(converted)
        // 2b. hora → palavras
        val horario = Horario.normaliza(silenciado)
        // 3. normalização determinística
        val normalizado = Normalizacao.aplica(horario)
        if (normalizado.isEmpty()) return true
        // 4. pré-processamento
        val tokens = Preproc.preProcessa(normalizado)
        // 5. Prosódia
        val tokensProsod = Prosodia.preProsodia(tokens)
        // The curve is computed once for the whole line and then sliced, so cuts fall on curve
        // indices rather than text positions.
        val curva = Prosodia.calculaCurvaProsodia(tokensProsod, true)
        if (curva.isEmpty()) return true

        val limites = calculaCortes(curva)
        var iniCorte = 0
        for (k in limites.indices) {
            // Returning true on abort lets onSynthesizeText end through its own stopRequested
            // check instead of treating the stop as a failure.
            if (abortar()) return true   // caller interrompeu entre chunks
            val fim = limites[k]
            if (fim <= iniCorte) continue
            // Only the last segment is compiled with the end flag: cuts [46, 91, 100] give slices
            // 0-46, 46-91 and 91-100, with the flag on the third.
            val ehUltimoCorte = k == limites.size - 1
            // Fatia direta da lista já calculada acima.
            val trecho = curva.subList(iniCorte, fim)
            val tokensCompilados = Portug.compilaFonemas(trecho, ehUltimoCorte)
            val prosodiaAplicada = Prosodia.aplicaProsodia(tokensCompilados, pd, pp)
            if (prosodiaAplicada.isEmpty()) { iniCorte = fim; continue }
            if (!MotorZenverio.fala(prosodiaAplicada, pd, pp, vol, abortar, consumidor)) return false
            iniCorte = fim
        }
        return true
    }

    /**
     * Returns increasing exclusive end indices that finish at N, cutting right after pause symbols
     * once a segment reaches MINIMO_TRECHO. Example: N=100 with pauses at 10, 45 and 90: end 11 is
     * too close to 0, 46 is cut, 91 is 45 past 46 and is cut, then 100 is appended, giving [46,
     * 91, 100].
     */
    private fun calculaCortes(curva: List<String>): IntArray {
        val N = curva.size
        if (N <= LIMIAR_CORTE) return intArrayOf(N)

        val cortes = ArrayList<Int>(8)
        var ultimoLugar = 0
        for (i in 0 until N) {
            val sym = curva[i]
            if (Prosodia.ehPausa(sym)) {
                // Idx "depois da pausa" serve como end exclusivo do trecho
                val end = i + 1
                if (end - ultimoLugar >= MINIMO_TRECHO) {
                    cortes += end
                    ultimoLugar = end
                }
            }
        }
        // Appends N unless the last cut already ended there, so the tail after the final pause is
        // never lost even when shorter than MINIMO_TRECHO.
        if (cortes.isEmpty() || cortes.last() != N) cortes += N
        return IntArray(cortes.size) { cortes[it] }
    }

    /**
     * Até este tamanho da curva, não cortamos chunks.
     */
    private companion object {
        const val LIMIAR_CORTE: Int = 80
        /**
         * Shortest segment calculaCortes will close at a pause; only the final tail may be
         * shorter.
         */
        const val MINIMO_TRECHO: Int = 40
    }
}
