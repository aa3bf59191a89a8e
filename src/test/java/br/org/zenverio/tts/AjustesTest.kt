/*
 * Drives the settings screen, the two voice-data activities and the speech service under
 * Robolectric, and checks them against the stored preferences. Tests that need stored values write
 * them with commit before abre() builds MainActivity, because the screen reads them when it is set
 * up. Speed, pitch and volume offsets from -10 to 10 appear as SeekBar progress 0 to 20, so
 * progress is the offset plus 10. The service methods that the framework calls as protected are
 * reached by reflection.
 */
package br.org.zenverio.tts

import android.app.Activity
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.get(app)

    /**
     * setup() takes the activity through creation and resume, so its views and listeners exist
     * when the test reads them.
     */
    private fun abre(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun <T : View> MainActivity.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Lists the radio buttons in child order. Any child of grupo_base that is not a RadioButton
     * makes the cast throw.
     */
    private fun MainActivity.botoes(): List<RadioButton> =
        v<RadioGroup>(R.id.grupo_base).let { g -> (0 until g.childCount).map { g.getChildAt(it) as RadioButton } }
    /**
     * single throws unless exactly one base button is checked, so this also checks that the group
     * keeps one selection.
     */
    private fun MainActivity.marcada(): String = botoes().single { it.isChecked }.text.toString()
    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    @Test
    fun telaAbreComOsValoresGuardados() {
        // forca_tom is left unset, yet its box comes up checked, so it defaults to on. Speed -3
        // shows as progress 7 (-3 + 10) and pitch 4 as 14.
        prefs.edit().putInt("speed", -3).putInt("pitch", 4).putString("base", "br2")
            .putBoolean("forca_velocidade", false).commit()
        val a = abre()
        assertEquals(Bases.TODAS.map { str(it.nome) }, a.botoes().map { it.text.toString() })
        assertEquals(str(R.string.voz_br2), a.marcada())
        val barras = listOf(R.id.sb_speed, R.id.sb_pitch, R.id.sb_volume).map { a.v<SeekBar>(it) }
        // Volume has no stored value and shows 10, the neutral offset 0.
        assertEquals(listOf(7, 14, 10), barras.map { it.progress })
        assertEquals(listOf(str(R.string.abaixo, 3), str(R.string.acima, 4), str(R.string.neutro)),
            barras.map { "${it.stateDescription}" })
        assertFalse(a.v<CheckBox>(R.id.cb_forca_velocidade).isChecked)
        assertTrue(a.v<CheckBox>(R.id.cb_forca_tom).isChecked)
        assertEquals(View.GONE, a.v<View>(R.id.aviso).visibility)
    }

    @Test
    fun foraDaFaixaOuBaseDesconhecidaCaemNoLimiteENaPrimeira() {
        // Volume 25 is past the top offset and shows as progress 20, the upper limit. The unknown
        // base xx falls back to the first button, br4.
        prefs.edit().putInt("volume", 25).putString("base", "xx").commit()
        val a = abre()
        assertEquals(20, a.v<SeekBar>(R.id.sb_volume).progress)
        assertEquals(str(R.string.voz_br4), a.marcada())
    }

    @Test
    fun barrasEBotoesGuardamODeslocamento() {
        val a = abre()
        val sb = a.v<SeekBar>(R.id.sb_speed)
        // Progress 15 is stored at once as offset 5 (15 − 10), and the accessibility description
        // says five above.
        sb.progress = 15
        assertEquals(5, Prefs.speed(prefs))
        assertEquals(str(R.string.acima, 5), sb.stateDescription)
        // Each minus or plus button moves the offset one step from the neutral 10, so pitch
        // becomes -1 and volume 1.
        a.v<Button>(R.id.menos_pitch).performClick()
        assertEquals(-1, Prefs.pitch(prefs))
        assertEquals(str(R.string.abaixo, 1), a.v<SeekBar>(R.id.sb_pitch).stateDescription)
        a.v<Button>(R.id.mais_volume).performClick()
        assertEquals(1, Prefs.volume(prefs))

        // At progress 0 the minus button leaves the bar at 0, and at 20 the plus button leaves it
        // at 20. The steps stop at the ends, and speed stays at 10.
        sb.progress = 0
        a.v<Button>(R.id.menos_speed).performClick()
        assertEquals(0, sb.progress)
        sb.progress = 20
        a.v<Button>(R.id.mais_speed).performClick()
        assertEquals(20, sb.progress)
        assertEquals(10, Prefs.speed(prefs))
    }

    @Test
    fun caixasGuardamAsPreferencias() {
        val a = abre()
        // Both boxes start checked by default, so one click on each turns both preferences off.
        a.v<CheckBox>(R.id.cb_forca_velocidade).performClick()
        a.v<CheckBox>(R.id.cb_forca_tom).performClick()
        assertFalse(Prefs.forcaVelocidade(prefs))
        assertFalse(Prefs.forcaTom(prefs))
    }

    @Test
    fun outraBaseEGuardadaEFalaOExemplo() {
        val a = abre()
        // The screen's TextToSpeech asks for this app's own package as its engine.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals(app.packageName, ReflectionHelpers.getField<String>(tts, "mRequestedEngine"))
        // Before onInit reports success, choosing br1 stores it and shows the sample text as a
        // toast instead of speaking it.
        a.botoes()[1].performClick()
        assertEquals("br1", Prefs.base(prefs))
        assertEquals(str(R.string.exemplo_br1), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(tts).lastSpokenText)

        // Once init succeeds, the chosen base's sample is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        a.botoes()[3].performClick()
        assertEquals("br3", Prefs.base(prefs))
        assertEquals(str(R.string.exemplo_br3), shadowOf(tts).lastSpokenText)
    }

    @Test
    fun restaurarGravaOsPadroesSemFalar() {
        // Every setting is moved off its default so the reset has something to undo.
        prefs.edit().putInt("speed", 4).putInt("pitch", -2).putInt("volume", 6).putString("base", "br3")
            .putBoolean("forca_velocidade", false).putBoolean("forca_tom", false).commit()
        val a = abre()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Reset writes offsets 0, turns both force flags on and sets base br4. It returns the
        // bars, boxes and base button to match, and shows a toast without speaking, even though
        // the engine is ready.
        a.v<Button>(R.id.restaurar).performClick()
        assertEquals(listOf(0, 0, 0), listOf(Prefs.speed(prefs), Prefs.pitch(prefs), Prefs.volume(prefs)))
        assertTrue(Prefs.forcaVelocidade(prefs) && Prefs.forcaTom(prefs))
        assertEquals("br4", Prefs.base(prefs))
        assertEquals(listOf(10, 10, 10), listOf(R.id.sb_speed, R.id.sb_pitch, R.id.sb_volume).map { a.v<SeekBar>(it).progress })
        assertTrue(a.v<CheckBox>(R.id.cb_forca_velocidade).isChecked && a.v<CheckBox>(R.id.cb_forca_tom).isChecked)
        assertEquals(str(R.string.voz_br4), a.marcada())
        assertEquals(emptyList<String>(), shadowOf(tts).spokenTextList)
        assertEquals(str(R.string.restaurado), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun botaoDoSistemaAbreOsAjustesDeVozOuAvisa() {
        val a = abre()
        // The button starts the system TTS settings action in a new task.
        a.v<Button>(R.id.sistema).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals("com.android.settings.TTS_SETTINGS", i.action)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With activity checking on, Robolectric fails to start an intent that nothing resolves,
        // and the screen answers with the erro_config toast.
        shadowOf(app).checkActivities(true)
        a.v<Button>(R.id.sistema).performClick()
        assertEquals(str(R.string.erro_config), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkVoiceDataPassaComOsCodigosDisponiveis() {
        // CheckVoiceData answers at once with PASS, lists por-BRA among the available voices,
        // lists none as unavailable and finishes.
        val a = Robolectric.buildActivity(CheckVoiceData::class.java).setup().get()
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(a).resultCode)
        val r = shadowOf(a).resultIntent
        assertTrue("por-BRA" in r.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)!!)
        assertTrue(r.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES)!!.isEmpty())
        assertTrue(a.isFinishing)
    }

    @Test
    fun getSampleTextDevolveOExemploDaBase() {
        // GetSampleText reads the stored base, here br3, and returns that base's sample text.
        prefs.edit().putString("base", "br3").commit()
        val a: Activity = Robolectric.buildActivity(GetSampleText::class.java).setup().get()
        assertEquals(str(R.string.exemplo_br3),
            shadowOf(a).resultIntent.getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT))
        assertTrue(a.isFinishing)
    }

    @Test
    fun servicoRespondeIdiomasEVozes() {
        val s = Robolectric.buildService(ZenverioTtsService::class.java).create().get()
        // Os protegidos, como o framework os chama.
        fun p(nome: String, vararg a: String?): Any? =
            s.javaClass.declaredMethods.single { it.name == nome }.apply { isAccessible = true }.invoke(s, *a)
        // Language por with country BRA is fully available, and an empty language is not
        // supported. Loading reports the same availability, and onGetLanguage then returns por,
        // BRA and an empty variant.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, p("onIsLanguageAvailable", "por", "BRA", ""))
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, p("onIsLanguageAvailable", "", "BRA", ""))
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, p("onLoadLanguage", "por", "BRA", ""))
        assertEquals(listOf("por", "BRA", ""), (p("onGetLanguage") as Array<*>).toList())
        assertTrue(s.onGetVoices().any { it.name == "pt-BR" && it.locale == Locale("pt", "BR") })
        // The default voice pt-BR is found both for the three-letter code por and for the
        // two-letter pt with no country.
        assertEquals("pt-BR", s.onGetDefaultVoiceNameFor("por", "BRA", ""))
        assertEquals("pt-BR", s.onGetDefaultVoiceNameFor("pt", "", ""))
        assertEquals(TextToSpeech.SUCCESS, s.onIsValidVoiceName("pt-BR"))
        // An empty voice name or a null voice is rejected with ERROR.
        assertEquals(TextToSpeech.ERROR, s.onIsValidVoiceName(""))
        assertEquals(TextToSpeech.SUCCESS, s.onLoadVoice("pt-BR"))
        assertEquals(TextToSpeech.ERROR, s.onLoadVoice(null))
    }
}
