/*
 * Runs a single native synthesizer session: prepara or trocaBase loads the text tables, then
 * activates a voice base. Activation reads the base's index from assets and opens the same asset
 * in native code, either directly by file descriptor or through a copy in app storage. fala turns
 * command lines into phoneme bytes and writes them to native code. It then pulls output in growing
 * blocks into a Consumidor until the stream ends, the caller aborts or the consumer refuses.
 * Native calls and the shared buffers run under the trava lock, while the volatile flags let
 * callers check readiness without locking.
 */
package br.org.zenverio.tts

import android.content.Context
import android.content.res.AssetManager
import android.os.ParcelFileDescriptor
import java.io.File

internal object MotorZenverio {

    /**
     * Receives each block of synthesized output; returning false stops fala, which then returns
     * false.
     */
    fun interface Consumidor {

        fun bloco(dados: ByteArray, deslocamento: Int, tamanho: Int): Boolean
    }

    /**
     * Cleared by ativa before it closes the old session and set only after indice, tradutor, freq
     * and baseAtual are in place.
     */
    @Volatile var pronto: Boolean = false
        private set

    /**
     * Set when the native library failed to load and never cleared, so both prepara and trocaBase
     * return false at once from then on.
     */
    @Volatile var semSuporte: Boolean = false
        private set

    /**
     * Stays false if carregaTabelas throws, so the next preparation retries the whole table load.
     */
    private var tabelasProntas = false

    @Volatile var freq: Int = 16000
        private set

    @Volatile var baseAtual: String = Bases.PADRAO
        private set

    private var indice: IndiceMbrola? = null
    private var tradutor: Tradutor? = null

    private val trava = Any()

    /**
     * The first read in fala asks for BLOCO_MIN bytes, and later reads grow up to BLOCO_MAX, which
     * is the size of bloco.
     */
    private const val BLOCO_MIN = 512
    private const val BLOCO_MAX = 8192
    private var bloco = ByteArray(BLOCO_MAX)

    private const val ATIVO_EMOJIS = "emojis.bin"

    private const val ARQUIVO_DIC_USUARIO = "emojis-usuario.dic"
    private var pho = ByteArray(4096)

    /**
     * Double-checked: the unlocked flag reads skip the lock on the common path, and the checks
     * repeat inside it because another thread may have finished preparing first.
     */
    fun prepara(ctx: Context): Boolean {
        if (pronto) return true
        if (semSuporte) return false
        synchronized(trava) {
            if (pronto) return true
            if (semSuporte) return false
            if (!MbrolaNative.disponivel) {
                semSuporte = true
                return false
            }
            return try {
                val app = ctx.applicationContext
                if (!tabelasProntas) {
                    carregaTabelas(app)
                    tabelasProntas = true
                }
                val base = Bases.por(Prefs.base(Prefs.get(app)))
                ativa(app, base)
            } catch (_: Throwable) {
                false
            }
        }
    }

    fun trocaBase(ctx: Context, id: String): Boolean {
        if (semSuporte) return false
        synchronized(trava) {
            // Only a ready engine already on this id skips work; any other case goes through
            // ativa, which closes the current session first.
            if (pronto && baseAtual == id) return true
            if (!MbrolaNative.disponivel) {
                semSuporte = true
                return false
            }
            return try {
                val app = ctx.applicationContext
                if (!tabelasProntas) {
                    carregaTabelas(app)
                    tabelasProntas = true
                }
                ativa(app, Bases.por(id))
            } catch (_: Throwable) {
                false
            }
        }
    }

    private fun carregaTabelas(ctx: Context) {
        val am = ctx.assets
        Portug.inicTradutor(linhasLatin1(am.lerAsset("portug.nrl")), linhasLatin1(am.lerAsset("portug.exc")))
        Preproc.inicAbrev(linhasLatin1(am.lerAsset("portug.abr")))
        Prosodia.inicProsodia(linhasLatin1(am.lerAsset("portug.pro")))
        Prosodia.inicListaDifones(linhasLatin1(am.lerAsset("portug.dfn")))
        // The compiled emoji asset is preferred; if it is missing, unreadable or rejected, the
        // text dictionary emojis.dic is parsed instead.
        val carregouBin = try {
            EmojiCp1252.carregaCompilado(am.lerAsset(ATIVO_EMOJIS))
        } catch (_: Throwable) {
            false
        }
        if (!carregouBin) EmojiCp1252.load(String(am.lerAsset("emojis.dic"), Charsets.UTF_8))
        // O dicionário do usuário é somado ao dicionário-base de emojis
        val dicUsuario = File(Prefs.armazenamento(ctx).filesDir, ARQUIVO_DIC_USUARIO)
        // When a user dictionary exists, the emoji table is loaded again from emojis.dic plus the
        // user file; any failure here is swallowed.
        if (dicUsuario.isFile) {
            runCatching {
                val base = String(am.lerAsset("emojis.dic"), Charsets.UTF_8)
                EmojiCp1252.load(base + "\n" + dicUsuario.readText(Charsets.UTF_8))
            }
        }
    }

    private fun AssetManager.lerAsset(nome: String): ByteArray =
        open(nome).use { it.readBytes() }

    private fun ativo(base: Bases.Base): String = base.id

    /**
     * Tears down the open session before building the new one, so after any failure pronto stays
     * false and no voice is active until a later call succeeds.
     */
    private fun ativa(ctx: Context, b: Bases.Base): Boolean {
        if (pronto) {
            pronto = false
            runCatching { MbrolaNative.nativeClose() }
        }
        indice = null
        tradutor = null
        if (bloco.size != BLOCO_MAX) bloco = ByteArray(BLOCO_MAX)
        if (pho.size != 4096) pho = ByteArray(4096)
        // The index is parsed before the native open, so a missing or unparsable asset returns
        // false without opening a native session.
        val novo = runCatching {
            ctx.assets.open(ativo(b)).use { IndiceMbrola.de(it) }
        }.getOrNull() ?: return false
        if (!abre(ctx, b)) return false
        indice = novo
        tradutor = Tradutor(novo, b.fatorTom)
        val f = MbrolaNative.nativeFreq()
        // Example: nativeFreq returns 0 and the index reports 22050, so freq becomes 22050; with
        // both at zero it becomes 16000.
        freq = if (f > 0) f else (if (novo.freq > 0) novo.freq else 16000)
        baseAtual = b.id
        pronto = true
        // Copies of the other bases are deleted from storage only once the new base is live.
        limpaSobras(ctx, b)
        return true
    }

    // Tenta usar o asset direto pelo descritor; se falhar, copia para o armazenamento
    private fun abre(ctx: Context, b: Bases.Base): Boolean {

        // openFd throws for an asset stored compressed in the package, and a length differing from
        // b.tamanho also sends the open to the copy path.
        if (runCatching {
            ctx.assets.openFd(ativo(b)).use { fd ->
                fd.length == b.tamanho &&
                    MbrolaNative.nativeInitFd(fd.parcelFileDescriptor.fd, fd.startOffset, fd.length) >= 0
            }
        }.getOrDefault(false)) return true
        return abrePorCopia(ctx, b)
    }

    private fun abrePorCopia(ctx: Context, b: Bases.Base): Boolean {
        val dir = Prefs.armazenamento(ctx).filesDir
        val destino = File(dir, ativo(b))
        // A stored copy of the expected size is reused. Otherwise the asset is copied to a
        // .parcial file and renamed only after its size matches, so a cut-off copy never sits
        // under the final name.
        if (!destino.isFile || destino.length() != b.tamanho) {
            val parcial = File(dir, ativo(b) + ".parcial")
            try {
                ctx.assets.open(ativo(b)).use { ins -> parcial.outputStream().use { ins.copyTo(it, 65536) } }
                if (parcial.length() != b.tamanho) { parcial.delete(); return false }
                if (destino.exists()) destino.delete()
                if (!parcial.renameTo(destino)) { parcial.delete(); return false }
            } catch (_: Throwable) {
                return false
            }
        }
        // The descriptor open is tried first, and the open by path runs only if it returns a
        // negative code.
        return try {
            ParcelFileDescriptor.open(destino, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                MbrolaNative.nativeInitFd(fd.fd, 0L, destino.length()) >= 0 ||
                    MbrolaNative.nativeInit(destino.path) >= 0
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Deletes the stored and partial copies of every base except emUso, ignoring deletion errors.
     */
    private fun limpaSobras(ctx: Context, emUso: Bases.Base) {
        val dir = Prefs.armazenamento(ctx).filesDir
        for (b in Bases.TODAS) {
            if (b.id == emUso.id) continue
            runCatching { File(dir, ativo(b)).delete() }
            runCatching { File(dir, ativo(b) + ".parcial").delete() }
        }
    }

    /**
     * Returns true for an unready engine, empty input, a native write error or an abort, so false
     * means only that the consumer refused a block.
     */
    fun fala(
        cmd: List<String>,
        percDur: Double,
        percPitch: Double,
        volume: Float,
        abortar: () -> Boolean,
        consumidor: Consumidor,
    ): Boolean {
        if (!pronto || cmd.isEmpty()) return true
        synchronized(trava) {
            if (!pronto) return true
            val tr = tradutor

            val tamPho: Int
            val phoArr: ByteArray
            if (tr != null) {
                tamPho = tr.traduzBytes(cmd)
                phoArr = tr.bytes
            } else {
                tamPho = montaPho(cmd)
                phoArr = pho
            }
            MbrolaNative.nativeSetVolume(volume)
            // A negative write code resets the session and ends the call as if there were nothing
            // to say.
            if (MbrolaNative.nativeWrite(phoArr, tamPho) < 0) {
                MbrolaNative.nativeReset()
                return true
            }
            // Blocos lidos começam pequenos e dobram até BLOCO_MAX
            var cap = BLOCO_MIN
            var ok = true
            // abortar is polled before each read, so cancellation takes effect between blocks.
            while (!abortar()) {
                val n = MbrolaNative.nativeRead(bloco, cap)
                if (n <= 0) break
                if (!consumidor.bloco(bloco, 0, n)) { ok = false; break }
                // Read sizes go 512, 1024, 2048, 4096, then stay at 8192.
                if (cap < BLOCO_MAX) { cap = (cap * 2).coerceAtMost(BLOCO_MAX) }
            }
            // The reset runs whether the stream ended, was aborted or was refused by the consumer.
            MbrolaNative.nativeReset()
            return ok
        }
    }

    private fun montaPho(cmd: List<String>): Int {
        var tam = 0
        for (ln in cmd) tam += ln.length + 1
        if (tam > pho.size) pho = ByteArray(tam + tam / 2)
        var i = 0
        for (ln in cmd) {
            for (j in 0 until ln.length) pho[i + j] = ln[j].code.toByte()
            pho[i + ln.length] = 0x0A
            i += ln.length + 1
        }
        return i
    }

    // Devolve ao tamanho inicial o buffer .pho que cresceu, como ativa faz ao trocar de voz.
    fun limpaCache() {
        // Takes trava so the swap cannot happen while fala holds the lock.
        synchronized(trava) {
            if (pho.size != 4096) pho = ByteArray(4096)
        }
    }
}
