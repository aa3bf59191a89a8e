package br.org.zenverio.tts

import kotlin.math.pow

/**
 * Definição das vozes (“bases”) do aplicativo.
 *
 * Cada [Base] guarda, além do seu tamanho:
 * - [fatorTom]: fator de tom da base;
 * - [volNeutro] e [volTeto]: calibração do volume como fator de multiplicação do sinal.
 *   É empregado um ganho exponencial que passa, em 10 posições, de [volNeutro] (posição 0)
 *   até [volTeto]; valores negativos descem em direção ao silêncio;
 * - [nome]/[exemplo]: identificação e texto de amostra para o usuário.
 */
object Bases {

    /** Identificador padrão de base. */
    const val PADRAO = "br4"

    /**
     * Descrição de uma base de voz.
     *
     * @property id identificador da base.
     * @property tamanho tamanho da base.
     * @property fatorTom fator de tom da base.
     * @property volNeutro fator de ganho na posição 0.
     * @property volTeto fator de ganho na posição 10.
     * @property nome identificação curta (recurso string).
     * @property exemplo texto de amostra (recurso string).
     */
    class Base(
        val id: String,
        val tamanho: Long,
        val fatorTom: Double,
        val volNeutro: Float,
        val volTeto: Float,
        val nome: Int,
        val exemplo: Int,
    )

    /** Todas as bases, da primeira à última. */
    val TODAS: List<Base> = listOf(
        Base(PADRAO, 5_117_251, 1.0, 0.46f, 0.93f, R.string.voz_br4, R.string.exemplo_br4),
        Base("br1", 5_457_022, 0.50, 0.34f, 0.84f, R.string.voz_br1, R.string.exemplo_br1),
        Base("br2", 9_831_512, 0.61, 0.79f, 1.23f, R.string.voz_br2, R.string.exemplo_br2),
        Base("br3", 10_286_368, 0.46, 1.00f, 1.10f, R.string.voz_br3, R.string.exemplo_br3),
    )

    /** Base correspondente ao identificador informado; a primeira quando não houver correspondência. */
    fun por(id: String?): Base = TODAS.firstOrNull { it.id == id } ?: TODAS[0]

    /**
     * Fator de ganho do sinal para uma dada posição de volume (limitada a -10..10), variando
     * geometricamente entre [b].volNeutro (posição 0) e [b].volTeto (posição 10). Posições
     * negativas descem até um quarto de [b].volNeutro na posição -10.
     */
    fun ganho(b: Base, ajuste: Int): Float {
        val a = when {
            ajuste < -10 -> -10
            ajuste > 10 -> 10
            else -> ajuste
        }
        if (a == 0) return b.volNeutro
        return if (a < 0) (b.volNeutro * 0.25.pow(-a / 10.0)).toFloat()
        else (b.volNeutro * (b.volTeto / b.volNeutro).toDouble().pow(a / 10.0)).toFloat()
    }
}
