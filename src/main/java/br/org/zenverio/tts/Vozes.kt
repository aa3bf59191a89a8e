package br.org.zenverio.tts

import android.speech.tts.Voice
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Catálogo de vozes baseado em Locale.
 */
object Vozes {

    const val PADRAO = "pt-BR"
    private const val PORTUGUES_PT = "pt-PT"

    /** Cópia da lista de vozes disponíveis. */
    fun catalogo(): List<Voice> = ArrayList(tabela.vozes)

    /** Lista de códigos ISO3 reconhecidos (quando a JVM expõe esses dados). */
    fun disponiveisIso3(): ArrayList<String> = ArrayList(tabela.iso3)

    /**
     * Resolve o melhor código BCP-47 para o par (idioma, país). Aceita ISO-639-2 (3
     * letras) e ISO-639-1 (2 letras). Ordem: lang+country → lang base → formato nativo
     * → PADRAO. Nunca devolve vazio nem lança.
     */
    fun nome(lang: String?, country: String?): String {
        val idioma = (lang ?: "").trim()
        if (idioma.isEmpty()) return PADRAO
        val pais = (country ?: "").trim()

        tabela.porCodigo[chave(idioma, pais)]?.let { return it }
        tabela.porIdioma[idioma.lowercase(Locale.ROOT)]?.let { return it }

        val bruto = runCatching {
            if (pais.isEmpty()) Locale(idioma).toLanguageTag()
            else Locale(idioma, pais).toLanguageTag()
        }.getOrNull().orEmpty()

        return if (bruto.isNotEmpty() && bruto != "und") bruto else PADRAO
    }

    /**
     * Indica se [nome] é uma tag BCP-47 com idioma não vazio. Qualquer exceção
     * conta como tag inválida.
     */
    fun valido(nome: String?): Boolean {
        val tag = (nome ?: "").trim()
        if (tag.isEmpty()) return false
        return runCatching { Locale.forLanguageTag(tag).language.isNotEmpty() }
            .getOrDefault(false)
    }

    /**
     * Resolve uma tag BCP-47 para o código ISO-639-2 (3 letras) correspondente.
     * Quando a tag não tem idioma, devolve o padrão ("por", "BRA", "").
     * Sempre devolve um array de exatamente 3 elementos: [iso639-2, iso3-país, variante].
     */
    fun triplo(nome: String?): Array<String> {
        val locale = runCatching { Locale.forLanguageTag((nome ?: "").trim()) }.getOrNull()
        if (locale == null || locale.language.isEmpty()) {
            return arrayOf("por", "BRA", "")
        }
        val iso639 = runCatching { locale.isO3Language ?: locale.language }
            .getOrDefault(locale.language)
        val pais = runCatching { locale.isO3Country.orEmpty() }.getOrDefault("")
        return arrayOf(iso639, pais, locale.variant.orEmpty())
    }

    private fun chave(idioma: String, pais: String): String =
        "${idioma.lowercase(Locale.ROOT)}|${pais.uppercase(Locale.ROOT)}"

    /**
     * Tabela interna com os dados já calculados.
     */
    private class Tabela(
        val vozes: List<Voice>,
        val porCodigo: Map<String, String>,
        val porIdioma: Map<String, String>,
        val iso3: List<String>,
    )

    private val tabela: Tabela by lazy { monta() }

    private fun monta(): Tabela {
        val tags = LinkedHashSet<String>(1024)
        val codigos = HashMap<String, String>(4096)
        val idiomas = HashMap<String, String>(1024)
        val iso3 = LinkedHashSet<String>(1024)

        fun registra(loc: Locale) {
            val tag = loc.toLanguageTag()
            if (tag.isEmpty() || tag == "und") return
            tags.add(tag)

            val idioma = loc.language
            val pais = loc.country
            // Extrai ISO-639-2 e ISO-3166 pelas funções da JDK.
            val iso639 = runCatching { loc.isO3Language.orEmpty() }.getOrDefault("")
            val paisIso3 = runCatching { loc.isO3Country.orEmpty() }.getOrDefault("")

            if (iso639.isNotEmpty()) {
                iso3.add(if (paisIso3.isEmpty()) iso639 else "$iso639-$paisIso3")
            }

            val idiomas2 = buildList {
                add(idioma)
                if (iso639.isNotEmpty() && iso639 != idioma) add(iso639)
            }
            val paises = LinkedHashSet<String>(2).apply {
                if (pais.isNotEmpty()) add(pais)
                if (paisIso3.isNotEmpty()) add(paisIso3)
            }

            for (lIdioma in idiomas2) {
                if (lIdioma.isEmpty()) continue
                val chaveIdioma = lIdioma.lowercase(Locale.ROOT)
                if (pais.isEmpty() && !idiomas.containsKey(chaveIdioma)) idiomas[chaveIdioma] = tag
                for (lPais in paises) {
                    val k = chave(lIdioma, lPais)
                    if (!codigos.containsKey(k)) codigos[k] = tag
                }
            }
        }

        registra(Locale("pt", "BR"))
        registra(Locale("pt", "PT"))
        registra(Locale("pt"))
        // Português sem país sempre aponta para o padrão.
        idiomas["pt"] = PADRAO
        idiomas["por"] = PADRAO

        val disponiveis = runCatching { Locale.getAvailableLocales() }.getOrDefault(emptyArray())
        for (loc in disponiveis) {
            runCatching {
                // Só locales simples: com idioma, sem variante e sem extensões.
                if (loc.language.isNotEmpty() && loc.variant.isEmpty() && loc.extensionKeys.isEmpty()) {
                    registra(
                        if (loc.country.isEmpty()) Locale(loc.language)
                        else Locale(loc.language, loc.country),
                    )
                }
            }
        }

        val vozes = ArrayList<Voice>(tags.size)
        for (tag in tags) {
            runCatching {
                val loc = Locale.forLanguageTag(tag)
                if (loc.language.isNotEmpty()) {
                    vozes.add(
                        Voice(
                            tag,
                            loc,
                            Voice.QUALITY_NORMAL,
                            Voice.LATENCY_VERY_LOW,
                            false,
                            HashSet(),
                        ),
                    )
                }
            }
        }
        if (vozes.isEmpty()) {
            vozes.add(
                Voice(
                    PADRAO,
                    Locale("pt", "BR"),
                    Voice.QUALITY_NORMAL,
                    Voice.LATENCY_VERY_LOW,
                    false,
                    HashSet(),
                ),
            )
            iso3.add("por-BRA")
        }

        return Tabela(
            vozes = vozes,
            porCodigo = codigos,
            porIdioma = idiomas,
            iso3 = ArrayList(iso3),
        )
    }
}
