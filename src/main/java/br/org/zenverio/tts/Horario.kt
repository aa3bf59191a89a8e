/*
 * Rewrites each valid HH:MM time as " HH e MM ", building the output lazily: untouched spans are
 * copied from s only after the first match creates the buffer, so input with no match is returned
 * as the same instance.
 */
package br.org.zenverio.tts

/**
 * Normalização de horários para a leitura pelo motor.
 *
 * Um horário válido no padrão `HH:MM` (até 23:59), sem dígito nem `:` encostado antes ou depois,
 * é reescrito entre espaços.
 */
object Horario {
    fun normaliza(s: String): String {
        val n = s.length
        if (n < 5) return s
        var buffer: StringBuilder? = null
        var copiado = 0
        var k = 0
        while (k + 4 < n) {
            if (s[k + 2] == ':' && s[k].digito() && s[k + 1].digito() && s[k + 3].digito() && s[k + 4].digito()) {
                val hh = (s[k] - '0') * 10 + (s[k + 1] - '0')
                val mm = (s[k + 3] - '0') * 10 + (s[k + 4] - '0')
                // These boundary checks reject longer numbers; in "123:45" the window at index 1
                // fails because a digit comes before it.
                val antesOk = (k == 0 || (!s[k - 1].digito() && s[k - 1] != ':'))
                val depoisOk = (k + 5 == n || (!s[k + 5].digito() && s[k + 5] != ':'))
                if (hh <= 23 && mm <= 59 && antesOk && depoisOk) {
                    if (buffer == null) buffer = StringBuilder(n + 16)
                    // For example, "às 09:30." becomes "às  09 e 30 ." because the prefix, the
                    // surrounding spaces and the remainder are appended around the digits.
                    buffer!!.append(s, copiado, k).append(' ')
                        .append(s[k]).append(s[k + 1]).append(" e ").append(s[k + 3]).append(s[k + 4]).append(' ')
                    copiado = k + 5
                    k += 5
                    continue
                }
            }
            k++
        }
        return if (buffer == null) s else buffer.append(s, copiado, n).toString()
    }

    private fun Char.digito() = this in '0'..'9'
}
