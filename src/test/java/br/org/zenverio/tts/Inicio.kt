package br.org.zenverio.tts

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * O início do aplicativo sob o Robolectric (fora da execução padrão dos testes): abre a tela de
 * ajustes e cria o serviço como o Android faz, fala o texto de -Dtexto e grava o PCM de 16 bits em
 * -Dsaida (target/fala.pcm).
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun inicia() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val servico = Robolectric.buildService(ZenverioTtsService::class.java).create().get()
        val cb = Gravador()
        sintetiza(servico, System.getProperty("texto") ?: "Bom dia.", cb)
        if (cb.erro) { println("O serviço relatou um erro."); return }
        val saida = File(System.getProperty("saida") ?: "target/fala.pcm")
        saida.writeBytes(cb.audio.toByteArray())
        println("${cb.inicio!![0]} Hz, ${cb.audio.size()} bytes em $saida")
    }
}
