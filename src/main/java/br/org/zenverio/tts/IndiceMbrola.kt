/*
 * Parses the header and diphone index of an MBROLA voice database into sets of diphone keys and
 * phoneme names, which callers then query by lookup. The companion reader consumes the stream
 * strictly in order: the signature, five version bytes, little-endian counts, and then one record
 * per diphone. The File overload only opens the file and delegates to the stream reader. Any
 * exception, short read or empty index yields null rather than a partial object.
 */
package br.org.zenverio.tts

import java.io.EOFException
import java.io.File
import java.io.InputStream

class IndiceMbrola private constructor(
    val versao: String,
    val freq: Int,
    val periodo: Int,
    private val difones: HashSet<String>,
    val fonemas: HashSet<String>,
) {
    val quantidade: Int get() = difones.size

    /**
     * A zero period gives 0.0 instead of dividing; for example, freq 16000 and periodo 160 give
     * 100.0.
     */
    val tomNominal: Double get() = if (periodo > 0) freq.toDouble() / periodo else 0.0

    /**
     * Keys are the left and right names joined by '>', the same form the reader builds them in.
     */
    fun temDifone(esq: String, dir: String): Boolean = difones.contains("$esq>$dir")

    fun temFonema(f: String): Boolean = fonemas.contains(f)

    companion object {
        fun de(arquivo: File): IndiceMbrola? = runCatching {
            arquivo.inputStream().use { de(it) }
        }.getOrNull()

        // Reads the MBROLA header and the diphone index; any read failure yields null.
        fun de(bruto: InputStream): IndiceMbrola? = runCatching {
            val f = bruto.buffered(65536)

            val assinatura = ByteArray(6); if (leTudo(f, assinatura) != 6) return null
            if (String(assinatura, Charsets.ISO_8859_1) != "MBROLA") return null
            val versao = ByteArray(5); if (leTudo(f, versao) != 5) return null

            val numdiphones = i16(f)
            if (numdiphones <= 0) return null
            val numphones = u16(f)
            // When the u16 is zero, the limit comes from the i32 that follows it instead.
            val maxsusdiph = if (numphones != 0) numphones else i32(f)
            i32(f)
            val freq = i16(f)
            val period = u8(f)
            u8(f)

            val difones = HashSet<String>(numdiphones * 2)
            val fonemas = HashSet<String>(64)
            var visto = 0
            // Each record's size byte is added to visto, and reading stops once that total equals
            // maxsusdiph or a name cannot be read.
            for (i in 0 until numdiphones) {
                if (visto == maxsusdiph) break
                val p1 = zstring(f) ?: break
                val p2 = zstring(f) ?: break
                i16(f)
                val size = u8(f)
                u8(f)
                difones += "$p1>$p2"
                fonemas += p1
                fonemas += p2
                visto += size
            }
            if (difones.isEmpty()) return null
            IndiceMbrola(String(versao, Charsets.ISO_8859_1), freq, period, difones, fonemas)
        }.getOrNull()

        private fun leTudo(f: InputStream, destino: ByteArray): Int {
            var got = 0
            while (got < destino.size) {
                val n = f.read(destino, got, destino.size - got)
                if (n < 0) break
                got += n
            }
            return got
        }

        private fun u8(f: InputStream): Int = f.read().also { if (it < 0) throw EOFException() }
        private fun u16(f: InputStream): Int = u8(f) or (u8(f) shl 8)
        // Reads the low byte first; 0xFFFF becomes 65535 and then -1.
        private fun i16(f: InputStream): Int = u16(f).let { if (it >= 0x8000) it - 0x10000 else it }
        private fun i32(f: InputStream): Int = u8(f) or (u8(f) shl 8) or (u8(f) shl 16) or (u8(f) shl 24)
        private fun zstring(f: InputStream): String? {
            val sb = StringBuilder(8)
            while (true) {
                val c = f.read()
                if (c < 0) return null
                if (c == 0) return sb.toString()
                // Names longer than 32 bytes give null, which ends the record loop in de.
                if (sb.length >= 32) return null
                sb.append(c.toChar())
            }
        }
    }
}
