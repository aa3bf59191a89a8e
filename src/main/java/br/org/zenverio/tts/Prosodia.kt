/*
 * Loads a prosody configuration from text lines into fixed 1-based tables (phone durations, word
 * keys, context pitch rules, a base frequency and a ten-entry percentage table) and builds a
 * sorted diphone list. It then turns text into tagged words, tagged words into three-digit pitch
 * codes, and phonemes into "phone duration [percent pitch]" strings. inicProsodia must run before
 * buscaChave, preProsodia, calculaCurvaProsodia and aplicaProsodia read the tables, and
 * inicListaDifones before aplicaProsodia checks diphones. All state lives in this object and is
 * shared across calls.
 */
package br.org.zenverio.tts

/**
 * Prosódia: tabela de duração dos fonemas ([durDif]/[durVal]), chaves de palavra (léxico de
 * prosódia), códigos de curva de pitch (HERTZ/TABHERTZ e regras) e lista de difones.
 */
object Prosodia {

  // arrays indexados a partir de 1. Índice 0 ignorado.
  var maxFon = 0
  /**
   * Holds up to 100 phones at indices 1..maxFon, with durDif and durVal kept parallel.
   */
  val durDif = Array(101) { "" }
  val durVal = IntArray(101)

  var maxChaves = 0
  /**
   * Parallel key word and function code tables, both uppercased, sorted by ordenaChaves so
   * buscaChave can bisect them.
   */
  val chvPal = Array(1001) { "" }
  val chvFun = Array(1001) { "" }

  var maxProsodia = 0
  /**
   * Each rule has patterns for the previous, current and next word code, where an empty pattern
   * matches anything, plus a pitch code in prCod.
   */
  val prAnt = Array(301) { "" }
  val prAtual = Array(301) { "" }
  val prProx = Array(301) { "" }
  val prCod = Array(301) { "" }

  var hertz = 230
  /**
   * Percentages indexed by a pitch-code digit 0..9, multiplied by hertz in calculaProsodia.
   */
  val tabHertz = IntArray(10)

  var listaDif = ArrayList<String>()                    // lista de difones ordenada

  /**
   * Only the first duration seen for a phone is kept, so later duplicates in [DURAÇÃO] are ignored
   * here.
   */
  private val durMap = HashMap<String, Int>(256)

  /** Índice (0-based, após o header) da primeira linha da seção [header], ou -1 se ausente. */
  private fun findSection(lines: List<String>, header: String): Int {
    // The header must match exactly after trimming, including case and accents.
    for (i in lines.indices) if (ptrim(lines[i]) == header) return i + 1
    return -1
  }

  /** Busca binária sobre chvPal; devolve a função ou "". */
  fun buscaChave(qualIn: String): String {
    val qual = Cp.ansiUpper(qualIn)
    // Searches 1..maxChaves, so with maxChaves 0 the loop is skipped and "" is returned.
    var esq = 1; var dir = maxChaves; var r = ""
    while (esq <= dir) {
      val meio = (esq + dir) / 2
      when {
        // Setting esq past dir ends the loop right after a match.
        chvPal[meio] == qual -> { r = chvFun[meio]; esq = dir + 1 }
        chvPal[meio] > qual -> dir = meio - 1
        else -> esq = meio + 1
      }
    }
    return r
  }

  /** Ordenação por trocas de chvPal/chvFun. */
  private fun ordenaChaves() {
    // Exchange sort that swaps chvFun together with chvPal so each word keeps its function.
    for (i in 1..maxChaves - 1) for (j in i + 1..maxChaves) if (chvPal[i] > chvPal[j]) {
      var al = chvPal[i]; chvPal[i] = chvPal[j]; chvPal[j] = al
      al = chvFun[i]; chvFun[i] = chvFun[j]; chvFun[j] = al
    }
  }

  fun inicProsodia(lines: List<String>): Boolean {
    // Counters are reset so a second call replaces the tables; old array contents past the new
    // counts are never read.
    maxFon = 0; maxChaves = 0; maxProsodia = 0; hertz = 230
    durMap.clear()
    if (lines.isEmpty()) return false
    // Each section is read until the next line starting with '[', and a missing section fails the
    // whole load.
    var posDur = findSection(lines, "[DURAÇÃO]"); if (posDur < 0) return false
    while (posDur < lines.size) {
      val s = lines[posDur++]; if (s == "") continue; if (s[0] == '*' || s[0] == ';') continue; if (s[0]=='[') break
      // ppos is 1-based, so 0 means the line has no '=' and the load fails.
      val pos = ppos("=", s); if (pos == 0) return false; maxFon++
      durDif[maxFon] = ptrim(pcopy(s, 1, pos-1))
      durVal[maxFon] = pStrToIntOr(ptrim(pcopy(s, pos+1, 999)), 100)
      if (!durMap.containsKey(durDif[maxFon])) durMap[durDif[maxFon]] = durVal[maxFon]
    }

    var posChv = findSection(lines, "[CHAVES]"); if (posChv < 0) return false
    while (posChv < lines.size) {
      val s = lines[posChv++]; if (s == "") continue; if (s[0] == ';' || s[0] == '*') continue; if (s[0]=='[') break
      val pos = ppos("=", s); if (pos == 0) return false; maxChaves++
      chvPal[maxChaves] = Cp.ansiUpper(ptrim(pcopy(s, 1, pos-1)))
      chvFun[maxChaves] = Cp.ansiUpper(ptrim(pcopy(s, pos+1, 999)))
    }
    ordenaChaves()

    var posPro = findSection(lines, "[PROSÓDIA]"); if (posPro < 0) return false
    while (posPro < lines.size) {
      val s = lines[posPro++]; if (s == "") continue; if (s[0] == ';' || s[0] == '*') continue; if (s[0]=='[') break
      val linha = Cp.ansiUpper(s)
      if (pcopy(linha,1,6) == "HERTZ=") { hertz = ptrim(pdelete(linha, 1, 6)).trim().toInt(); continue }
      if (pcopy(linha,1,9) == "TABHERTZ=") {
        // The trailing comma lets the tenth value be cut like the others; exactly ten values are
        // read.
        var resto = pdelete(linha, 1, 9) + ","
        for (i in 0 until 10) {
          val p = ppos(",", resto)
          tabHertz[i] = ptrim(pcopy(resto,1,p-1)).trim().toInt()
          resto = pdelete(resto, 1, p)
        }
        continue
      }
      var pos = ppos("=", linha); if (pos == 0) return false; maxProsodia++
      val cod = ptrim(pcopy(linha,pos+1,999)); pos--
      var pr = ptrim(pcopy(linha,1,pos)) + "|||" // para funcionar pcopy
      pos = ppos("|", pr); prAnt[maxProsodia] = pcopy(pr,1,pos-1); pr = pdelete(pr, 1, pos)
      pos = ppos("|", pr); prAtual[maxProsodia] = pcopy(pr,1,pos-1); pr = pdelete(pr, 1, pos)
      pos = ppos("|", pr); prProx[maxProsodia] = pcopy(pr,1,pos-1)
      prCod[maxProsodia] = cod
    }
    return true
  }

  /**
   * Monta a lista de difones ordenada: cada linha útil vira `fone1-fone2` (em minúsculas);
   * linhas vazias ou iniciadas por `*`, `;` ou `!` são descartadas.
   */
  fun inicListaDifones(linhas: List<String>): Boolean {
    if (linhas.isEmpty()) return false
    // Works on a copy and walks backwards so removeAt does not shift entries not yet visited.
    val l = linhas.toMutableList()

    for (i in l.indices.reversed()) {
      val s = ptrim(l[i])
      if (s == "" || s[0] == '*' || s[0] == ';' || s[0] == '!') { l.removeAt(i); continue }
      var ptr = 1
      // The first phone is the leading run of characters accepted by inDif after uppercasing.
      while (ptr <= s.length && inDif(Cp.upcase(s[ptr-1]))) ptr++
      val toke = pcopy(s, 1, ptr - 1)
      // pula os separadores até o segundo fone
      do {
        // Steps at least once past the first phone, then skips separators up to the second phone.
        ptr++
      } while (ptr <= s.length && !inDif(Cp.upcase(s[ptr-1])))
      // For "a b 10" the first phone is "a", ptr stops at "b", and the entry becomes "a-b".
      var fim = ptr + 1
      while (fim <= s.length && inDif(Cp.upcase(s[fim-1]))) fim++
      l[i] = toke + "-" + pcopy(s, ptr, fim - ptr)
    }

    listaDif = ArrayList(l.size)
    for (s in l) listaDif.add(s.lowercase())
    // Entries are lowercased and sorted so findDif, which also lowercases its key, can bisect
    // them.
    listaDif.sort()
    return true
  }

  private fun findDif(key: String): Boolean {
    val k = key.lowercase()
    var l = 0; var h = listaDif.size - 1
    while (l <= h) {
      val m = (l + h) / 2
      val c = listaDif[m].compareTo(k)
      if (c == 0) return true
      if (c < 0) l = m + 1 else h = m - 1
    }
    return false
  }

  /** Duração do fone; 100 se ausente. */
  private fun buscaDuracao(s: String): Int = durMap[s] ?: 100

  /**
   * Separa o texto em palavras e pontuação, gerando `[código]palavra` (código via [buscaChave],
   * "XX" se ausente) ou `[pontuação]caractere`; insere pausas (`[--]`) após `.`, `!` e `?`.
   */
  fun preProsodia(texto: String): ArrayList<String> {
    val result = ArrayList<String>()
    // The output always opens with a pause marker.
    result.add("[--]")
    var p = 1
    while (p <= texto.length) {
      while (p <= texto.length && pch(texto, p) == ' ') p++
      val ehPont: Boolean
      var fone: String
      // A run of two or more dots becomes a single ".-" token whose word is ".", so a pause
      // follows it.
      if (p < texto.length && pch(texto, p)=='.' && pch(texto, p+1)=='.') {
        while (p <= texto.length && pch(texto, p) == '.') p++
        fone = ".-"; ehPont = true
      } else if (p > texto.length || S.alfabeto.indexOf(pch(texto, p)) >= 0) {
        fone = ""
        while (p <= texto.length && S.alfabeto.indexOf(pch(texto, p)) >= 0) {
          fone += pch(texto, p)
          p++
        }
        ehPont = false
      } else {
        // Any other character is doubled as its code, so "," yields "[,,],".
        fone = "" + pch(texto, p) + pch(texto, p)
        p++; ehPont = true
      }
      if (fone == "") break
      val palavra: String
      if (ehPont) {
        palavra = "" + fone[0]
      } else {
        val ff = buscaChave(fone)
        palavra = fone
        // Words with no key get the code "XX".
        fone = ff.ifEmpty { "XX" }
      }
      result.add("[" + fone + "]" + palavra)
      if (palavra != "" && ".!?".indexOf(palavra[0]) >= 0) result.add("[--]")
    }
    return result
  }

  /** Códigos de pitch (3 dígitos; "555" sem regra) por palavra, conforme as regras de prosódia. */
  fun calculaCurvaProsodia(palavrasComCodigos: List<String>, comProsodia: Boolean): ArrayList<String> {
    val result = ArrayList<String>()

    val ultimo = palavrasComCodigos.size - 1
    var ultimoTom = '5'
    var palAnt = ""; var palAtual = ""
    // Runs one step past the end, so each word is emitted once it becomes palAtual, and the last
    // word sees an empty next word.
    for (idx in 0..palavrasComCodigos.size) {
      // entradas vazias são ignoradas
      if (idx <= ultimo && palavrasComCodigos[idx] == "") continue
      val palProx = if (idx > ultimo) "" else palavrasComCodigos[idx]
      if (palAtual != "") {
        // Characters 2-3 are the code inside "[XX]word", and the text from character 5 on is the
        // word.
        val aFone = pcopy(palAnt,2,2)
        val mFone = pcopy(palAtual,2,2)
        val bFone = pcopy(palProx,2,2)
        val prosPal: String = run {
          if (!comProsodia || maxProsodia==0) ""
          else {
            var ht: String? = null
            // The first matching rule in file order wins.
            for (h in 1..maxProsodia) {
              if (prAnt[h]!=""&&prAnt[h]!=aFone) continue
              if (prAtual[h]!=""&&prAtual[h]!=mFone) continue
              if (prProx[h]!=""&&prProx[h]!=bFone) continue
              ht = prCod[h]; break
            }
            ht ?: ""
          }
        }
        // '?' no início herda o último tom da palavra anterior
        val codAtual = if (prosPal == "") "555"
          else if (prosPal[0] == '?') "" + ultimoTom + prosPal.substring(1)
          else prosPal
        ultimoTom = codAtual[2]
        result.add(codAtual + "|" + pcopy(palAtual,5,999))
      }
      palAnt = palAtual
      palAtual = palProx
    }
    return result
  }

  private fun calculaProsodia(estadoIn: Int, cod: String, ultimaLetra: Boolean, percPitch: Double): Pair<String, Int> {
    var perc = 0; var h = 0; var estado = estadoIn
    when (estado) {
      // State 0 uses the first digit at 50%, state 2 (set by '>') the second at 80%, and state 3
      // the third at the word's last phone. With tabHertz 100, hertz 230 and percPitch 1.0 this
      // gives "50 230".
      0 -> { h=tabHertz[cod[0] - '0']; estado=1; perc=50 }
      2 -> { h=tabHertz[cod[1] - '0']; perc=80; estado=3 }
      3 -> if (ultimaLetra) { h=tabHertz[cod[2] - '0']; perc=50 }
    }
    var tom = ""
    if (h != 0) tom = ""+perc+" "+(percPitch*h*hertz).toInt()/100
    return Pair(tom, estado)
  }

  /** Insere "_ 50" ou "y 50" quando o difone entre o fone anterior e o atual não existe. */
  private fun checaDifones(result: ArrayList<String>, s: String) {
    // Nothing is checked when the current phone is empty, which happens at word breaks.
    if (difAtual == "") return
    var difon = ultDif + "-" + difAtual
    if (!findDif(difon)) {
      difon = ultDif + "-_"
      // After "r2" silence is preferred; otherwise "y" is used if that diphone exists, and silence
      // if not.
      if (ultDif=="r2"&&findDif(difon)) {
        result.add("_ 50")
      } else {
        difon = ultDif + "-y"
        if (findDif(difon)) result.add("y 50") else result.add("_ 50")
      }
    }
    if (s != "") ultDif = difAtual
  }

  /** Elemento de pausa: 4 caracteres terminados em '|'. */
  fun ehPausa(elem: String): Boolean = elem.length == 4 && elem[3] == '|'

  /**
   * Shared by aplicaProsodia and checaDifones and reset at the start of each aplicaProsodia call.
   */
  var ultDif = "_"
  var difAtual = ""

  /** Aplica duração e pitch a cada fonema, inserindo os difones de ligação ausentes. */
  fun aplicaProsodia(fonemas: List<String>, percDur: Double, percPitch: Double): ArrayList<String> {
    val result = ArrayList<String>(fonemas.size+8)
    ultDif = "_"; difAtual = ""

    var codPitch = "555"; var estado = 0; var letrasPalavra = 0; var escala = 100
    for (r in 0 until fonemas.size) {
      var p = fonemas[r]
      // A phone counts as last when the list ends or the next entry is an empty word break.
      val ultimaLetra = (r==fonemas.size-1)||(fonemas[r+1]=="")
      var pronto = false
      if (p == "") { difAtual = p; pronto = true; escala = 100 }
      // ";ccc|...": define o código de pitch da palavra seguinte
      if (!pronto && pcopy(p,1,1)==";" && pcopy(p,5,1)=="|") {
        // ";372|xyz" sets codPitch to "372", leaves ";xyz" (length 4) as p, and restarts the pitch
        // states.
        codPitch=pcopy(p,2,3); p=pdelete(p,2,4); letrasPalavra=p.length; pronto = true; estado=0
      }
      if (!pronto) {
        when (p[0]) {
          '>' -> { p=pdelete(p,1,1); if(p!=""&&p[0]=='¨') p=pdelete(p,1,1); escala=145; estado=2 }
          '¨' -> { p=pdelete(p,1,1); escala=100 }
        }
        var d: Int
        if (p[0]=='_') {
          // A bare "_" means a 100 pause, "_ 80" gives an explicit duration, and any other "_"
          // phone has its duration looked up.
          if (p.length==1) p="_ 100"
          d=if (p[1]==' ') ptrim(pcopy(p,3,999)).trim().toInt() else buscaDuracao(p)
          p="_"
        } else {
          d=buscaDuracao(p)
          // em palavras longas, os fones antes da marca '>' são encurtados
          if (estado < 2) {
            // With d 100 and 12 letters, the duration becomes 90.
            if (letrasPalavra > 13) d = d*80/100
            else if (letrasPalavra > 9) d = d*90/100
          }
        }
        difAtual = p
        // With d 80, escala 145 and percDur 1.0 this gives 11600/100, so 116.
        p = p + " " + (d.toDouble()*escala*percDur).toInt()/100
        val (pitch, novoEstado) = calculaProsodia(estado, codPitch, ultimaLetra, percPitch)
        estado = novoEstado
        if (pitch != "") p = p + " " + pitch
      }
      checaDifones(result, p)
      result.add(p)
    }
    return result
  }

  /**
   * Uppercase letters, '@', '2' and '_' can appear in diphone names.
   */
  private fun inDif(c: Char) = (c in 'A'..'Z') || (c=='@') || (c=='2') || (c=='_')
}
