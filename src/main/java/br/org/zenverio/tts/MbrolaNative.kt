/*
 * Declares the JNI entry points of the native synthesizer, which takes phoneme text through
 * nativeWrite and hands output bytes back through nativeRead.
 */
package br.org.zenverio.tts

internal object MbrolaNative {
    @JvmField
    val disponivel: Boolean =
        try {
            System.loadLibrary("zenverio")
            true
        } catch (_: Throwable) {
            false
        }

    external fun nativeInit(dbPath: String): Int

    external fun nativeInitFd(fd: Int, offset: Long, length: Long): Int

    external fun nativeWrite(pho: ByteArray, len: Int): Int
    external fun nativeRead(destino: ByteArray, maxBytes: Int): Int

    external fun nativeReset()

    external fun nativeFreq(): Int

    external fun nativeClose()

    external fun nativeSetVolume(ratio: Float)
}
