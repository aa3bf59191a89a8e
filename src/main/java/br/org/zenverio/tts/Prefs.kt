package br.org.zenverio.tts

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.pow

/**
 * Configurações persistentes (SharedPreferences) + conversão dos sliders de
 * ±10 nos fatores do sintetizador.
 */
object Prefs {
    const val NAME = "zenverio_prefs"

    // Chaves das preferências.
    const val KEY_SPEED = "speed"
    const val KEY_PITCH = "pitch"
    const val KEY_VOLUME = "volume"
    const val KEY_BASE = "base"
    const val KEY_FORCA_VEL = "forca_velocidade"
    const val KEY_FORCA_TOM = "forca_tom"

    const val MIN = -10
    const val MAX = 10

    /**
     * Prefs ficam no armazenamento protegido pelo aparelho; ao abrir, migra o
     * XML do armazenamento de credenciais para lá. Se o contexto protegido não
     * puder ser criado, usa o contexto recebido.
     */
    fun armazenamento(ctx: Context): Context {
        val dev = try {
            ctx.createDeviceProtectedStorageContext()
        } catch (e: Throwable) {
            return ctx
        }
        try {
            dev.moveSharedPreferencesFrom(ctx, NAME)
        } catch (e: Throwable) {
        }
        return dev
    }

    fun get(ctx: Context): SharedPreferences =
        armazenamento(ctx).getSharedPreferences(NAME, Context.MODE_PRIVATE)

    private fun clamp(v: Int) = v.coerceIn(MIN, MAX)

    fun speed(p: SharedPreferences): Int = clamp(p.getInt(KEY_SPEED, 0))
    fun pitch(p: SharedPreferences): Int = clamp(p.getInt(KEY_PITCH, 0))
    fun volume(p: SharedPreferences): Int = clamp(p.getInt(KEY_VOLUME, 0))
    fun base(p: SharedPreferences): String = p.getString(KEY_BASE, Bases.PADRAO) ?: Bases.PADRAO

    fun forcaVelocidade(p: SharedPreferences): Boolean = p.getBoolean(KEY_FORCA_VEL, true)
    fun forcaTom(p: SharedPreferences): Boolean = p.getBoolean(KEY_FORCA_TOM, true)

    /** 4^(−velocidade/10) · 0,64: fator de duração dos fones. */
    fun percDur(speed: Int): Double = 4.0.pow(-speed / 10.0) * 0.64

    /** 2.3^(tom/10): ±10 ↔ ×2.3 / ÷2.3 (± ~1400 cents). */
    fun percPitch(pitch: Int): Double = 2.3.pow(pitch / 10.0)

    /** Fator de ganho sobre a amplitude do sintetizador: 0,25× … 1× … 4×. */
    fun volumeRatio(volume: Int): Float = 4.0.pow(volume / 10.0).toFloat()

    /** Ganho efetivo da voz: volume dos ajustes corrigido pela base escolhida. */
    fun ganhoDaVoz(p: SharedPreferences): Float =
        Bases.ganho(Bases.por(base(p)), volume(p))

    /** Taxa do sistema → duração dos fones em relação à velocidade normal (100). */
    fun percDurDoSistema(taxa: Int): Double = 100.0 / taxa.coerceIn(10, 1000) * 0.64

    /** Tom do sistema → pitch em relação ao tom normal (100 = 1,0). */
    fun percPitchDoSistema(tom: Int): Double = tom.coerceIn(10, 400) / 100.0
}
