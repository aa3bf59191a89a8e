package br.org.zenverio.tts

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * Conversão de emoji em texto, restringindo a saída aos caracteres nativos (Latin-1 imprimível,
 * tabulação e quebras de linha).
 *
 * Sem dados carregados, apenas descarta os caracteres não nativos.
 *
 * ## Estrutura
 *
 * A pesquisa de prefixo usa:
 * - *lookup* direto em um `HashMap<String, String>` (sequência de emoji → tradução);
 * - array ordenado dos pontos de código iniciais das chaves;
 * - array paralelo com o maior comprimento (em pontos de código) de chave para cada inicial.
 *
 * ## Compilado
 *
 * ```
 * Cabeçalho   magic[u32]  flags[u8]  numEntradas[u32]
 * Entradas    keyLen[u16] keyUtf8[] valueLen[u16] valueUtf8[]
 * Índice      numIniciais[u32]
 * Linhas      cp[u32] maxLen[u16]
 * ```
 *
 * Inteiros em *little-endian*; textos em UTF-8. `flags` = 1 quando toda chave contém um ponto de
 * código acima de U+00FF, de modo que uma entrada só com Latin-1 dispensa a busca.
 */
object EmojiCp1252 {

    /** Assinatura do formato compilado. */
    private const val MAGICO = 0x31424D56

    private var mapa = HashMap<String, String>()
    private var iniciais = IntArray(0)
    private var maiorPorInicial = IntArray(0)
    private var atalhoLatin1 = true

    @Volatile
    private var carregado = false

    /** Há dado carregado para *lookups*? */
    val isLoaded: Boolean get() = carregado

    // ======================================================================================== Carga a partir do texto

    /**
     * Carrega a partir do texto, uma entrada por linha (pontos de código em hexadecimal, tipo e
     * tradução), ignorando linhas vazias ou iniciadas por `#`.
     */
    fun load(text: String) {
        val map = HashMap<String, String>(8192)
        val iniciaisLinha = HashMap<Int, Int>(4096)
        var atalho = true
        for (linha in text.lineSequence()) {
            if (linha.isEmpty() || linha[0] == '#') continue
            val partes = linha.split(';')
            if (partes.size < 3) continue
            // Chave: pontos de código em hexadecimal, sem o seletor de variação U+FE0F.
            val chave = StringBuilder()
            var quantidade = 0
            var acimaLatin1 = false
            var valido = true
            for (hex in partes[0].trim().split(' ')) {
                if (hex.isEmpty()) continue
                val cp = try {
                    hex.toInt(16)
                } catch (e: NumberFormatException) {
                    null
                }
                if (cp == null) {
                    valido = false
                    break
                }
                if (cp == 0xFE0F) continue
                if (cp > 0xFF) acimaLatin1 = true
                chave.appendCodePoint(cp)
                quantidade++
            }
            if (!valido || quantidade == 0) continue
            // Entradas do tipo 'E' recebem espaços em volta da tradução.
            val tipo = partes[1].trim().firstOrNull() ?: continue
            val mapeamento = partes[2].let { if (tipo == 'E') " $it " else it }
            map[chave.toString()] = mapeamento
            if (!acimaLatin1) atalho = false
            val cp0 = Character.codePointAt(chave, 0)
            val maxAtual = iniciaisLinha[cp0]
            if (maxAtual == null || maxAtual < quantidade) iniciaisLinha[cp0] = quantidade
        }
        val chavesIniciais = iniciaisLinha.keys.toIntArray().also { it.sort() }
        val maioresIniciais = IntArray(chavesIniciais.size) { iniciaisLinha[chavesIniciais[it]]!! }
        mapa = map
        iniciais = chavesIniciais
        maiorPorInicial = maioresIniciais
        atalhoLatin1 = atalho
        carregado = true
    }

    // ======================================================================================== Compilação

    @Throws(IOException::class)
    fun compila(): ByteArray {
        val out = ByteArrayOutputStream(256 * 1024)
        out.i32(MAGICO)
        out.i8(if (atalhoLatin1) 1 else 0)
        out.i32(mapa.size)
        for ((k, v) in mapa) {
            out.texto(k)
            out.texto(v)
        }
        out.i32(iniciais.size)
        for (i in iniciais.indices) {
            out.i32(iniciais[i])
            out.i16(maiorPorInicial[i])
        }
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.i8(v: Int) = write(v and 0xFF)
    private fun ByteArrayOutputStream.i16(v: Int) { i8(v); i8(v shr 8) }
    private fun ByteArrayOutputStream.i32(v: Int) { i16(v); i16(v shr 16) }
    private fun ByteArrayOutputStream.texto(s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        i16(b.size)
        write(b)
    }

    // ======================================================================================== Leitura do compilado

    /**
     * Carrega o formato gerado por [compila]. Devolve `false`, sem alterar o estado, quando os
     * dados são inválidos ou a leitura falha.
     */
    fun carregaCompilado(b: ByteArray): Boolean {
        return runCatching {
            val i = Ref.IntRef()
            if (b.i32(i) != MAGICO) return false
            val atalho = b.i8(i) != 0
            val n = b.i32(i)
            if (n <= 0 || n > 1 shl 20) return false
            val map = HashMap<String, String>(n * 2)
            repeat(n) { map[b.texto(i)] = b.texto(i) }
            val ni = b.i32(i)
            if (ni <= 0 || ni > 1 shl 20) return false
            val ini = IntArray(ni)
            val mx = IntArray(ni)
            repeat(ni) { k ->
                ini[k] = b.i32(i)
                mx[k] = b.i16(i)
            }
            mapa = map
            iniciais = ini
            maiorPorInicial = mx
            atalhoLatin1 = atalho
            carregado = true
            true
        }.getOrDefault(false)
    }

    private fun ByteArray.i8(r: Ref.IntRef): Int = this[r.element++].toInt() and 0xFF
    private fun ByteArray.i16(r: Ref.IntRef): Int {
        val a = i8(r); val b = i8(r); return a or (b shl 8)
    }
    private fun ByteArray.i32(r: Ref.IntRef): Int {
        val lo = i16(r); val hi = i16(r); return lo or (hi shl 16)
    }
    private fun ByteArray.texto(r: Ref.IntRef): String {
        val n = i16(r)
        return String(this, r.element, n, Charsets.UTF_8).also { r.element += n }
    }

    // ======================================================================================== Conversão (tempo de execução)

    /** Compara o estado carregado com o informado. */
    fun mesmoConteudo(outro: HashMap<String, String>, ini: IntArray, comp: IntArray, atalho: Boolean): Boolean =
        mapa == outro && iniciais.contentEquals(ini) && maiorPorInicial.contentEquals(comp) && atalhoLatin1 == atalho

    /** Cópia do estado interno: mapa, iniciais, maiores comprimentos e atalho Latin-1. */
    fun estado(): Array<Any> = arrayOf(HashMap(mapa), iniciais.copyOf(), maiorPorInicial.copyOf(), atalhoLatin1)

    private fun posInicial(cp: Int): Int {
        var l = 0
        var r = iniciais.size - 1
        while (l <= r) {
            val m = (l + r) ushr 1
            val v = iniciais[m]
            when {
                v == cp -> return m
                v < cp -> l = m + 1
                else -> r = m - 1
            }
        }
        return -1
    }

    /**
     * Substitui as sequências de emoji conhecidas pela tradução, preferindo a correspondência mais
     * longa, e descarta os demais caracteres não nativos.
     */
    fun convert(input: String): String {
        if (input.isEmpty()) return input
        if (!carregado) return somenteNativos(input)
        // Sem caracteres acima de U+00FF, nenhuma chave pode coincidir.
        if (atalhoLatin1 && input.all { it.code <= 0xFF }) return somenteNativos(input)

        // Pontos de código da entrada, sem U+FE0F.
        val cps = IntArray(input.length)
        var n = 0
        var k = 0
        while (k < input.length) {
            val cp = Character.codePointAt(input, k)
            if (cp != 0xFE0F) cps[n++] = cp
            k += Character.charCount(cp)
        }

        val out = StringBuilder(input.length + 16)
        val chave = StringBuilder(16)
        var i = 0
        while (i < n) {
            val cp0 = cps[i]
            val p = posInicial(cp0)
            var consumido = false
            if (p >= 0) {
                var tam = minOf(maiorPorInicial[p], n - i)
                while (tam >= 1) {
                    chave.setLength(0)
                    for (j in 0 until tam) chave.appendCodePoint(cps[i + j])
                    val sub = mapa[chave.toString()]
                    if (sub != null) {
                        out.append(sub)
                        i += tam
                        consumido = true
                        break
                    }
                    tam--
                }
            }
            if (!consumido) {
                if (cp0.ehNativo()) out.append(cp0.toChar())
                i++
            }
        }
        return out.toString()
    }

    /** Mantém apenas os caracteres nativos da entrada. */
    private fun somenteNativos(input: String): String {
        // Caminho rápido: texto já restrito aos caracteres nativos.
        var i = 0
        while (i < input.length) {
            if (!input[i].code.ehNativo()) break
            i++
        }
        if (i == input.length) return input
        val out = StringBuilder(input.length)
        var k = 0
        while (k < input.length) {
            val cp = Character.codePointAt(input, k)
            if (cp.ehNativo()) out.append(cp.toChar())
            k += Character.charCount(cp)
        }
        return out.toString()
    }

    /** Caractere imprimível em Latin-1 (exceto o hífen suave), tabulação ou quebra de linha? */
    private fun Int.ehNativo(): Boolean =
        this in 32..126 || (this in 160..255 && this != 173) || this == 9 || this == 10 || this == 13
}
