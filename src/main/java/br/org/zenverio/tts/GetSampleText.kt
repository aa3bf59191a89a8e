package br.org.zenverio.tts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech

/**
 * Amostra de voz.
 *
 * Devolve o texto de exemplo associado à base selecionada nas preferências.
 */
class GetSampleText : Activity() {
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        setResult(TextToSpeech.LANG_AVAILABLE,
            Intent().putExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT,
                getString(Bases.por(Prefs.base(Prefs.get(this))).exemplo)))
        finish()
    }
}
