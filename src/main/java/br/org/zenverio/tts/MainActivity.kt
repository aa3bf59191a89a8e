/*
 * Builds the settings screen, whose controls write straight into the SharedPreferences that the
 * synthesis service rereads through its change listener. Each seek bar stores an offset value,
 * with progress shifted by 10, and refreshes its accessibility description on every change. Voice
 * bases become generated radio buttons mapped back to base ids; choosing a different base stores
 * it and speaks its sample through a TextToSpeech client bound to this package's own engine. The
 * restore button writes the defaults first and then moves the controls, so the listeners this
 * triggers only rewrite the same values and speak nothing.
 */
package br.org.zenverio.tts

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

/**
 * Tela única de configuração do motor:
 *
 *   - qual **base de vozes** usa;
 *   - **velocidade, tom e volume**;
 *   - se velocidade e tom do aplicativo prevalecem sobre os do sistema;
 *   - um botão para abrir o ajuste de voz do sistema.
 *
 * O motor de teste de voz é criado UMA vez no [onCreate] e liberado no [onDestroy].
 */
class MainActivity : Activity() {

    private lateinit var prefs: SharedPreferences

    // Motor dedicado a falar O TESTE.
    private var voz: TextToSpeech? = null
    /**
     * Set by the init listener only on SUCCESS; until then fala shows the sample as a toast
     * instead of speaking.
     */
    private var vozPronta = false

    // Mapeia id do RadioButton -> id da base, para ler a seleção sem depender
    // do índice do botão dentro do grupo.
    private val idDoBotao = HashMap<Int, String>(8)

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        setContentView(R.layout.activity_main)
        prefs = Prefs.get(this)

        // Aviso mostrado quando a biblioteca nativa não está disponível.
        val avisoMbr = findViewById<TextView>(R.id.aviso)
        aplicaMargensDoSistema(findViewById(R.id.coluna))
        if (!MbrolaNative.disponivel) avisoMbr.visibility = View.VISIBLE

        val grupo = montaVozes()

        // Stored values are offsets around 0; liga turns them into bar progress by adding 10.
        val sbSpeed = liga(R.id.sb_speed, R.id.menos_speed, R.id.mais_speed, Prefs.KEY_SPEED, Prefs.speed(prefs))
        val sbPitch = liga(R.id.sb_pitch, R.id.menos_pitch, R.id.mais_pitch, Prefs.KEY_PITCH, Prefs.pitch(prefs))
        val sbVolume = liga(R.id.sb_volume, R.id.menos_volume, R.id.mais_volume, Prefs.KEY_VOLUME, Prefs.volume(prefs))

        val cbVel = findViewById<CheckBox>(R.id.cb_forca_velocidade)
        val cbTom = findViewById<CheckBox>(R.id.cb_forca_tom)

        cbVel.isChecked = Prefs.forcaVelocidade(prefs)
        cbTom.isChecked = Prefs.forcaTom(prefs)
        // Each toggle is stored at once; the service's preference listener applies it from the
        // next request on.
        cbVel.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean(Prefs.KEY_FORCA_VEL, on).apply()
        }
        cbTom.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean(Prefs.KEY_FORCA_TOM, on).apply()
        }

        findViewById<Button>(R.id.restaurar).setOnClickListener {
            // Restaura ajustes e a base de vozes padrão.
            prefs.edit()
                .putInt(Prefs.KEY_SPEED, 0)
                .putInt(Prefs.KEY_PITCH, 0)
                .putInt(Prefs.KEY_VOLUME, 0)
                .putBoolean(Prefs.KEY_FORCA_VEL, true)
                .putBoolean(Prefs.KEY_FORCA_TOM, true)
                .apply()
            // Setting progress fires onProgressChanged, which stores 0 again and refreshes the
            // description; the checkboxes likewise rewrite true.
            sbSpeed.progress = 10
            sbPitch.progress = 10
            sbVolume.progress = 10
            cbVel.isChecked = true
            cbTom.isChecked = true
            // The base is stored before marca checks its button, so the group listener sees no
            // change and does not speak the sample.
            prefs.edit().putString(Prefs.KEY_BASE, Bases.PADRAO).apply()
            marca(grupo, Bases.PADRAO)
            avisa(getString(R.string.restaurado))
        }

        findViewById<Button>(R.id.sistema).setOnClickListener {
            try {
                // FLAG_ACTIVITY_NEW_TASK opens the system TTS settings in their own task; if no
                // screen handles the action, startActivity throws and the catch shows a toast.
                startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {
                // A tela de configurações de voz não pôde ser aberta.
                avisa(getString(R.string.erro_config))
            }
        }

        // Passing packageName as the engine makes the sample play through this app's own service
        // rather than the system default engine.
        voz = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
            vozPronta = status == TextToSpeech.SUCCESS
        }, packageName)
    }

    override fun onDestroy() {
        // Stops any sample in progress and releases the engine connection; errors during teardown
        // are ignored.
        try { voz?.stop(); voz?.shutdown() } catch (_: Throwable) {}
        voz = null
        super.onDestroy()
    }

    // Soma as barras do sistema e o recorte da câmera às margens originais da coluna.
    private fun aplicaMargensDoSistema(alvo: ViewGroup) {
    // Before API 30 the typed insets API is unavailable, and the padding stays as in the layout.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return

        // Original padding is captured once, so repeated inset dispatches add to the same base
        // instead of piling up.
        val mE = alvo.paddingLeft;  val mD = alvo.paddingRight
        val mT = alvo.paddingTop;   val mB = alvo.paddingBottom

        alvo.setOnApplyWindowInsetsListener { v, insets ->
            val r = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            v.setPadding(mE + r.left, mT + r.top, mD + r.right, mB + r.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    /**
     * Liga uma barra ao seu rótulo e aos botões de degrau, partindo de
     * [inicial] e gravando o valor em [chave] a cada movimento.
     */
    private fun liga(
        idBarra: Int, idMenos: Int, idMais: Int, chave: String, inicial: Int,
    ): SeekBar {
        val barra = findViewById<SeekBar>(idBarra)
        // Progress is set before the listener is attached, so loading the screen writes nothing
        // back; a stored -3 puts the bar at 7.
        barra.progress = inicial + 10
        valor(barra, inicial)

        barra.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progresso: Int, doUsuario: Boolean) {
                // Example: progress 13 stores 3 and is described with the acima string; progress
                // 10 stores 0 and reads as neutro.
                val v = progresso - 10
                valor(sb, v)
                prefs.edit().putInt(chave, v).apply()
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        findViewById<Button>(idMenos).setOnClickListener {
            // The step buttons stay within 0..max; changing progress fires the same listener, so
            // they also store and describe the value.
            if (barra.progress > 0) barra.progress = barra.progress - 1
        }
        findViewById<Button>(idMais).setOnClickListener {
            if (barra.progress < barra.max) barra.progress = barra.progress + 1
        }
        return barra
    }

    /**
     * O valor vira descrição da barra, lida pelo leitor de tela.
     */
    private fun valor(barra: SeekBar, v: Int) {
        val texto = when {
            v == 0 -> getString(R.string.neutro)
            v > 0 -> getString(R.string.acima, v)
            else -> getString(R.string.abaixo, -v)
        }
        // stateDescription exists from API 30 on; older versions fall back to contentDescription.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) barra.stateDescription = texto
        else barra.contentDescription = texto
    }

    private fun avisa(texto: String) = Toast.makeText(this, texto, Toast.LENGTH_SHORT).show()

    /**
     * Uma linha por base de vozes.
     */
    private fun montaVozes(): RadioGroup {
        val grupo = findViewById<RadioGroup>(R.id.grupo_base)
        val atual = Prefs.base(prefs)
        // 56dp expressos em pixels DESTE aparelho.
        val alturaMinima = (56 * resources.displayMetrics.density).toInt()
        for (base in Bases.TODAS) {
            val botao = RadioButton(this)
            botao.id = View.generateViewId()   // ids de layout não podem repetir
            botao.text = getString(base.nome)
            botao.minHeight = alturaMinima
            // This map is the only link from a generated view id back to its base id, used by both
            // the group listener and marca.
            idDoBotao[botao.id] = base.id
            grupo.addView(botao)
        }
        // Checked before the listener is attached, so showing the screen neither stores the base
        // nor speaks.
        marca(grupo, atual)
        grupo.setOnCheckedChangeListener { _, checkedId ->
            // RadioGroup.check also reports the button it unchecks; only a checked button counts.
            if (findViewById<RadioButton>(checkedId)?.isChecked != true) return@setOnCheckedChangeListener
            val id = idDoBotao[checkedId] ?: return@setOnCheckedChangeListener
            // Re-selecting the stored base, as happens when marca runs after restore, is ignored.
            if (id != Prefs.base(prefs)) {
                prefs.edit().putString(Prefs.KEY_BASE, id).apply()
                fala()   // fala o exemplo da base nova
            }
        }
        return grupo
    }

    private fun marca(grupo: RadioGroup, idBase: String) {
        for ((id, base) in idDoBotao) {
            // Stops at the first button whose base matches.
            if (base == idBase) { grupo.check(id); return }
        }
        // An unknown base id falls back to the first button; once the listener is attached, this
        // stores that button's base and speaks its sample if it differs from the stored one.
        grupo.getChildAt(0)?.let { grupo.check(it.id) }
    }

    // Fala o exemplo da base escolhida; sem motor pronto, mostra o texto.
    private fun fala() {
        // Uses the stored base, which the caller has just written, so the sample matches the base
        // just chosen.
        val texto = getString(Bases.por(Prefs.base(prefs)).exemplo)
        val motor = voz
        if (motor == null || !vozPronta) { avisa(texto); return }
        try {
            // Interrompe o exemplo anterior
            motor.stop()
            // QUEUE_FLUSH with the fixed utterance id replaces any queued sample; any exception
            // falls back to showing the text.
            motor.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "teste")
        } catch (_: Throwable) { avisa(texto) }
    }
}
