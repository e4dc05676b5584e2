/*
 * Checks JsonMin's reader and writer, and the parsing of server answers into FamilyState and
 * TaskItem.
 */
package com.velvemex.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonMinTest {
    @Test
    fun leObjetosAninhadosComTodosOsTipos() {
        val mapa = JsonMin.parseObject(
            """ { "a": {"b": [1, -2.5e1, true, false, null, {}, []]}, "c" : "x" } """
        )
        // Whole numbers come back as Long and others as Double, and {} and [] as empty
        // collections.
        assertEquals(mapOf("b" to listOf(1L, -25.0, true, false, null, emptyMap<String, Any?>(), emptyList<Any?>())), mapa["a"])
        assertEquals("x", mapa["c"])
    }

    @Test
    fun escapesIdaEVolta() {
        // Covers each escape the writer makes, a raw control character included, and a non-ASCII
        // letter written as is.
        val texto = "aspas \" barra \\ linha\n tab\t \u0001 ç"
        val json = JsonMin.obj("t" to texto)
        assertEquals(texto, JsonMin.parseObject(json)["t"])
        assertEquals(listOf(texto, ""), JsonMin.parseObject("""{"l":${JsonMin.arr(listOf(texto, ""))}}""")["l"])
        assertEquals("é/", JsonMin.parseObject("""{"u":"\u00e9\/"}""")["u"])
    }

    @Test
    fun textoMalFormadoLanca() {
        listOf("", "[]", "{", """{"a"}""", """{"a":1,}""", """{"a":1} x""", """{"a":"sem fim}""",
            """{"a":tru}""", """{"a":"\x"}""", """{"a":"\u12"}""", """{a:1}""", """{"a":01}""")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { JsonMin.parseObject(it) } }
    }

    @Test
    fun parseDoServidorPreencheOQueFalta() {
        val estado = UnlockTaskApi.parseFamilyState(
            """{"codigo":"123456","blockedPackages":["a.b",3],"tarefas":[
               {"id":"t1","titulo":"Lavar","descricao":"pratos","status":"AGUARDANDO_APROVACAO"},
               {"id":"t2","status":"OUTRO"}, {"titulo":"sem status"}]}"""
        )
        assertEquals("123456", estado.codigo)
        // The non-string entry 3 is dropped.
        assertEquals(listOf("a.b"), estado.blockedPackages)
        assertEquals(
            listOf(
                TaskItem("t1", "Lavar", "pratos", TaskStatus.AGUARDANDO_APROVACAO),
                TaskItem("t2", "", "", TaskStatus.PENDENTE),
                TaskItem("", "sem status", "", TaskStatus.PENDENTE)
            ),
            estado.tarefas
        )
        // An empty object gives an empty code and empty lists.
        assertEquals(FamilyState("", emptyList(), emptyList()), UnlockTaskApi.parseFamilyState("{}"))
        assertEquals(TaskItem("t9", "x", "", TaskStatus.APROVADA), UnlockTaskApi.parseTask("""{"id":"t9","titulo":"x","status":"APROVADA"}"""))
    }
}
