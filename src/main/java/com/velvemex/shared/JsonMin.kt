/*
 * Reads JSON text into maps, lists, strings, numbers, booleans and null, and writes two flat
 * shapes: an object of string pairs and an array of strings. Reading is recursive descent in
 * Leitor, which keeps one cursor pos that every read method moves past what it consumed. valor
 * picks a method from the first non-blank character, and objects and arrays call valor again for
 * each member. parseObject then requires that the whole text was used and that the top value is an
 * object.
 */
package com.velvemex.shared

/** JSON mínimo: lê um objeto e escreve objetos e listas de textos. */
object JsonMin {
    /** Objects become maps, arrays lists, numbers Long or Double; malformed text throws. */
    fun parseObject(texto: String): Map<String, Any?> {
        val leitor = Leitor(texto)
        val valor = leitor.valor()
        leitor.espacos()
        // Only whitespace may follow the value: in {"a":1} x the cursor stops at x and this
        // throws.
        if (leitor.pos != texto.length) throw leitor.erro("texto depois do fim")
        @Suppress("UNCHECKED_CAST")
        return valor as? Map<String, Any?> ?: throw IllegalArgumentException("JSON nao e um objeto")
    }

    fun obj(vararg pares: Pair<String, String>): String =
        pares.joinToString(",", "{", "}") { (chave, valor) -> "${texto(chave)}:${texto(valor)}" }

    fun arr(itens: List<String>): String = itens.joinToString(",", "[", "]") { texto(it) }

    private fun texto(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    private class Leitor(val s: String) {
        var pos = 0

        fun erro(motivo: String) = IllegalArgumentException("JSON invalido na posicao $pos: $motivo")

        fun espacos() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        fun valor(): Any? {
            espacos()
            if (pos >= s.length) throw erro("fim inesperado")
            // Anything unlisted, a stray } or ] included, goes to numero and fails its pattern
            // with valor desconhecido.
            return when (s[pos]) {
                '{' -> objeto()
                '[' -> lista()
                '"' -> texto()
                't' -> palavra("true", true)
                'f' -> palavra("false", false)
                'n' -> palavra("null", null)
                else -> numero()
            }
        }

        private fun espera(c: Char) {
            espacos()
            if (pos >= s.length || s[pos] != c) throw erro("esperava '$c'")
            pos++
        }

        /** Consumes [c] if it comes next. */
        private fun pula(c: Char): Boolean {
            espacos()
            if (pos < s.length && s[pos] == c) { pos++; return true }
            return false
        }

        private fun objeto(): Map<String, Any?> {
            val mapa = LinkedHashMap<String, Any?>()
            pos++
            if (pula('}')) return mapa
            // A trailing comma, as in {"a":1,}, leaves } where a key must start, so it throws
            // esperava chave.
            do {
                espacos()
                if (pos >= s.length || s[pos] != '"') throw erro("esperava chave")
                val chave = texto()
                espera(':')
                // A repeated key keeps its last value.
                mapa[chave] = valor()
            } while (pula(','))
            espera('}')
            return mapa
        }

        private fun lista(): List<Any?> {
            val itens = ArrayList<Any?>()
            pos++
            if (pula(']')) return itens
            do itens.add(valor()) while (pula(','))
            espera(']')
            return itens
        }

        private fun texto(): String {
            val sb = StringBuilder()
            pos++
            while (true) {
                if (pos >= s.length) throw erro("texto sem fim")
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c < ' ' -> throw erro("caractere de controle no texto")
                    c != '\\' -> sb.append(c)
                    pos >= s.length -> throw erro("escape sem fim")
                    else -> when (val e = s[pos++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            val hex = s.substring(pos, minOf(pos + 4, s.length))
                            if (hex.length < 4 || hex.any { it !in "0123456789abcdefABCDEF" }) throw erro("escape \\u invalido")
                            sb.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> throw erro("escape \\$e invalido")
                    }
                }
            }
        }

        private fun palavra(palavra: String, valor: Any?): Any? {
            if (!s.startsWith(palavra, pos)) throw erro("valor desconhecido")
            pos += palavra.length
            return valor
        }

        private fun numero(): Any {
            val achado = NUMERO.matchAt(s, pos) ?: throw erro("valor desconhecido")
            pos = achado.range.last + 1
            // 1 gives 1L; -2.5e1, or an integer too large for Long, gives a Double (-25.0 for the
            // first).
            return achado.value.toLongOrNull() ?: achado.value.toDouble()
        }
    }

    /**
     * In 01 only 0 matches and the leftover 1 breaks the surrounding syntax; 1. matches just 1.
     */
    private val NUMERO = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
