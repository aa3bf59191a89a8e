/*
 * Checks that a user emoji dictionary in the app's storage adds names that the engine reads,
 * alongside the built-in names. It also checks that synthesis through the service still ends with
 * audio and done.
 */
package br.org.zenverio.tts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** As tabelas são lidas uma vez por processo: esta classe roda no seu (reuseForks=false). */
@RunWith(RobolectricTestRunner::class)
class EmojiUsuarioTest {
    @Test
    fun dicionarioDoUsuarioSomaNomesQueOMotorFala() {
        val app = RuntimeEnvironment.getApplication()
        // The file is written before the service is created, because the tables are read only once
        // per process. Each line gives the code point in hex, a second field and the name.
        File(Prefs.armazenamento(app).filesDir.apply { mkdirs() }, "emojis-usuario.dic")
            .writeText("1F984;E;unicórnio\n", Charsets.UTF_8)
        val servico = Robolectric.buildService(ZenverioTtsService::class.java).create().get()
        val cb = Gravador()
        sintetiza(servico, "\uD83E\uDD84", cb)
        assertEquals(" unicórnio ", EmojiCp1252.convert("\uD83E\uDD84"))
        assertEquals(" rosto sorridente ", EmojiCp1252.convert("\uD83D\uDE00"))
        assertTrue(cb.audio.size() > 0 && cb.feito)
    }
}
