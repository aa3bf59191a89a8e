package br.org.zenverio.tts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech

/**
 * Verificação dos dados de voz pelo motor.
 *
 * Responde com os códigos ISO-639-3 disponíveis ([Vozes.disponiveisIso3]), sem vozes
 * indisponíveis. Se a consulta falhar ou não devolver nada, a lista de disponíveis leva um
 * único item.
 */
class CheckVoiceData : Activity() {
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        runCatching { Vozes.disponiveisIso3() }.getOrElse { arrayListOf("") }.let {
            setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS,
                Intent()
                    .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
                        if (it.isEmpty()) arrayListOf("") else it)
                    .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES,
                        arrayListOf()))
        }
        finish()
    }
}
