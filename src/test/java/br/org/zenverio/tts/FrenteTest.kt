/*
 * Exercises the text front end by itself: reading of numbers, dates, money and addresses, emoji
 * naming, letter-to-phoneme rules, stress placement, prosody rules and the final .pho lines. The
 * @Before step loads the asset tables through MotorZenverio.prepara. The helpers preparado and
 * phoDe chain the stages as the engine does. Each .pho line holds a phoneme name, a duration in
 * milliseconds, then pairs of position and pitch.
 */
package br.org.zenverio.tts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** O front end com as tabelas dos ativos, carregadas como MotorZenverio as carrega. */
@RunWith(RobolectricTestRunner::class)
class FrenteTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * prepara must succeed before each test, because the helpers depend on the loaded tables.
     */
    @Before
    fun carrega() = assertTrue(MotorZenverio.prepara(app))

    /**
     * Collapses every run of whitespace to one space and trims, so padding around expanded words
     * does not matter.
     */
    private fun palavras(t: String) = preparado(t).replace(Regex("\\s+"), " ").trim()

    /**
     * Keeps only the phoneme name, the first field of each line.
     */
    private fun nomes(t: String) = phoDe(t).map { it.substringBefore(' ') }

    /**
     * Portug.traduz takes upper-cased Latin-1 text and can add empty entries, which are dropped
     * before joining.
     */
    private fun fonemas(palavra: String) =
        ArrayList<String>().also { Portug.traduz(Cp.ansiUpper(palavra), 0, it) }.filter { it != "" }.joinToString(" ")

    @Test
    fun linhaViraPhoComDuracoesTonsEPausas() {
        // The sentence gives fifteen lines. Index 2 is on, index 6 is the pause for the comma and
        // index 12 the pause for the full stop, and two more pauses follow.
        val linhas = phoDe("Bom dia, Maria.")
        assertEquals("_ b on d i @ _ m a r i @ _ _ _".split(" "), linhas.map { it.substringBefore(' ') })
        for (l in linhas) {
            val campos = l.split(' ')
            // Every line has a positive duration and an even number of fields: the name and
            // duration, then pitch points of two fields each.
            assertTrue(l, campos[1].toInt() > 0 && campos.size % 2 == 0)
        }
        assertTrue(linhas[2].startsWith("on ") && linhas[2].contains(" 80 "))
        // The comma pause lasts 200 ms and the full stop 400 ms, each with a point at 50 percent.
        assertEquals("_ 200", linhas[6].substringBeforeLast(" 50 "))
        assertEquals("_ 400", linhas[12].substringBeforeLast(" 50 "))
    }

    @Test
    fun numerosDatasValoresEEnderecosSaoLidos() {
        // Each input must become exactly these spoken words. Money is split into reais and
        // centavos, and dates are read with dia and the month name. The dotted eleven-digit number
        // gets a spelled prefix and is read digit by digit, and the phone number gets commas
        // between its groups. Abbreviations with a period are expanded.
        val casos = mapOf(
            "1.234 votos" to "mil e duzentos e trinta e quatro votos",
            "o 3º e a 2ª" to "o terceiro e a segunda",
            "R$ 10,50" to "dez reais e cinqüenta centavos",
            "R$ 1500,75" to "mil e quinhentos reais e setenta e cinco centavos",
            "em 25/12/2024" to "em dia vinte e cinco de dezembro de dois mil e vinte e quatro",
            "às 12:30" to "às doze e trinta",
            "15%" to "quinze por cento",
            "123.456.789-09" to "cê pê éfe um dois três quatro cinco seis sete oito nove zero nove",
            "01310-100" to "zero um três um zero um zero zero",
            "(11) 98765-4321" to "um um , nove oito sete seis cinco , quatro três dois um",
            "3km" to "três quilômetros",
            "20 m²" to "vinte metros quadrados",
            "1000000000000005" to "cem trilhões cinco",
            "ana@exemplo.com" to "ana arroba exemplo ponto com",
            "www.exemplo.com/ajuda" to "dábliu dábliu dábliu ponto exemplo ponto com barra ajuda",
            "Dr. Silva e a Sra. Lima, na Av. Paulista" to "doutor Silva e a senhora Lima, na avenida Paulista",
        )
        for ((t, esperado) in casos) assertEquals(t, esperado, palavras(t))
    }

    @Test
    fun emojiGanhaNomeDoDicionarioEDoCompilado() {
        // The text mixes a single emoji, an emoji with a skin-tone modifier that gets one combined
        // name, and a last emoji that adds only spacing.
        val texto = "Oi \uD83D\uDE00 tudo \uD83D\uDC4D\uD83C\uDFFD \u2728 bem"
        EmojiCp1252.load(String(app.assets.open("emojis.dic").readBytes(), Charsets.UTF_8))
        val e = EmojiCp1252.estado()
        val doTexto = EmojiCp1252.convert(texto)
        assertEquals("Oi  rosto sorridente  tudo  joinha com pele morena   bem", doTexto)
        // The compiled table must load into the same maps and flag that the text dictionary built,
        // and give the same conversion. A buffer of eight bytes is refused.
        assertTrue(EmojiCp1252.carregaCompilado(app.assets.open("emojis.bin").readBytes()))
        @Suppress("UNCHECKED_CAST")
        assertTrue(EmojiCp1252.mesmoConteudo(e[0] as HashMap<String, String>, e[1] as IntArray, e[2] as IntArray, e[3] as Boolean))
        assertEquals(doTexto, EmojiCp1252.convert(texto))
        assertFalse(EmojiCp1252.carregaCompilado(ByteArray(8)))
        // Um caractere acima do Latin-1 que chegue ao pré-processamento não ganha nome alheio.
        assertEquals("a bê", Preproc.preProcessa("a\u2026b").replace(Regex("\\s+"), " ").trim())
    }

    @Test
    fun excecaoELidaPelaGrafiaEOPluralTambem() {
        // táxi is read the same whether written alone or in its plural, which only adds s2. porta
        // gives the open oo and the syllable-final r2.
        assertEquals("_ t a k s i _".split(" "), nomes("táxi"))
        assertEquals("_ t a k s i s2 _".split(" "), nomes("táxis"))
        assertEquals("_ p oo r2 t @ _".split(" "), nomes("porta"))
    }

    @Test
    fun regrasDeLeituraPorContexto() {
        // Context decides each letter. r at the word start, after n or doubled is rr, r between
        // vowels stays r, and r at the end is r2. s between vowels is z, and final l is w. A tilde
        // or a following m or n before a consonant makes the vowel nasal, while cama keeps a. x
        // reads x, z, s or k s depending on the word. Final m is m2 after a, and after e it gives
        // en y.
        val casos = mapOf(
            "rato" to "rr a t u", "carro" to "k a rr u", "honra" to "on rr @", "caro" to "k a r u",
            "mar" to "m a r2", "casa" to "k a z @", "passo" to "p a s u", "nascer" to "n a s e r2",
            "cedo" to "s e d u", "chave" to "x a v i", "gente" to "j en t i", "guerra" to "g e rr @",
            "queijo" to "k e i j u", "quando" to "k w an d u", "filho" to "f i lh u", "ninho" to "n i nh u",
            "alto" to "a w t u", "Brasil" to "b r a z i w", "campo" to "k an p u", "cama" to "k a m @",
            "exame" to "e z a m i", "texto" to "t e s t u", "caixa" to "k a i x @", "tórax" to "t oo r a k s",
            "falam" to "f a l @ m2", "bem" to "b en y", "homens" to "o m en y s2", "pão" to "p an w",
            "mãe" to "m an y", "trânsito" to "t r an s i t u", "lingüiça" to "l in g w i s @",
        )
        for ((p, f) in casos) assertEquals(p, f, fonemas(p))
    }

    @Test
    fun silabaTonicaEMarcada() {
        // descobre returns the 1-based position of the stressed vowel letter: casa 2, café 4 at é,
        // útil 1 at ú, cantar 5 at the last a.
        val casos = mapOf("casa" to 2, "café" to 4, "Brasil" to 5, "cantar" to 5, "falam" to 2, "rápido" to 2,
            "queijo" to 3, "útil" to 1, "táxi" to 2, "jardim" to 5)
        for ((p, t) in casos) assertEquals(p, t, Tonica.descobre(Cp.ansiUpper(p)))
        // On a word line with the neutral prefix 555|, the stressed vowel comes out marked with >.
        assertTrue(Portug.compilaFonemas(listOf("555|casa")).containsAll(listOf("k", ">a", "z", "@")))
        // Palavras de menos de três letras ficam sem tônica.
        assertFalse(Portug.compilaFonemas(listOf("555|de")).any { it.startsWith(">") })
    }

    @Test
    fun regrasDeProsodiaValemNaOrdem() {
        val c = Prosodia.calculaCurvaProsodia(listOf("[--]", "[AR]o", "[XX]gato", "[XX]pula", "[..].", "[--]"), true)
        // [--] inicial: sem regra; o: |AR|; gato: AR|XX| com o último tom (4) do artigo; pula: ||.. antes de |XX|; pausa: sem regra.
        assertEquals(listOf("555|", "444|o", "465|gato", "561|pula", "555|.", "555|"), c)
        // With false no rule applies: each word keeps 555| and the bracket tags are removed.
        assertEquals(listOf("555|o", "555|gato"), Prosodia.calculaCurvaProsodia(listOf("[AR]o", "[XX]gato"), false))
    }

    @Test
    fun afirmacaoCaiPerguntaSobeVirgulaSustenta() {
        // Takes the pitch in the last field of each non-pause line that has pitch points, and
        // returns the first and the last.
        fun contorno(t: String): Pair<Int, Int> {
            val tons = phoDe(t).filter { it.split(' ').size > 2 && it[0] != '_' }.map { it.split(' ').last().toInt() }
            return tons.first() to tons.last()
        }
        val (ia, fa) = contorno("Você vai.")
        val (ip, fp) = contorno("Você vai?")
        val (iv, fv) = contorno("Você vai,")
        // A statement ends lower than it starts, a question ends higher, and a comma ends no
        // lower.
        assertTrue(fa < ia)
        assertTrue(fp > ip)
        assertTrue(fv >= iv)
    }
}
