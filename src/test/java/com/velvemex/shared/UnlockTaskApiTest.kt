/*
 * Exercises UnlockTaskApi over real HTTP against ServidorSubstituto: a full round trip of family,
 * tasks and blocked apps, then how errors surface.
 */
package com.velvemex.shared

import com.velvemex.stubs.ServidorSubstituto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ConnectException
import java.net.ServerSocket

class UnlockTaskApiTest {
    /**
     * Each test instance starts its own server on a free port.
     */
    private val api = UnlockTaskApi(ServidorSubstituto().iniciar().url)

    @Test
    fun familiaETarefasDeIdaEVolta() {
        val codigo = api.criarFamilia()
        assertTrue(codigo.matches(Regex("[0-9]{6}")))
        assertTrue(api.familiaExiste(codigo))
        assertEquals(FamilyState(codigo, emptyList(), emptyList()), api.obterEstado(codigo))

        // Quotes and a newline check escaping in both directions.
        val tarefa = api.criarTarefa(codigo, "Lavar \"louça\"", "pia\ntoda")
        assertEquals(TaskItem(tarefa.id, "Lavar \"louça\"", "pia\ntoda", TaskStatus.PENDENTE), tarefa)
        val outra = api.criarTarefa(codigo, "Ler", "")
        assertEquals(TaskStatus.AGUARDANDO_APROVACAO, api.definirStatus(codigo, tarefa.id, TaskStatus.AGUARDANDO_APROVACAO).status)
        api.excluirTarefa(codigo, outra.id)
        api.salvarAppsBloqueados(codigo, listOf("com.whatsapp", "com.exemplo.jogo"))

        val estado = api.obterEstado(codigo)
        assertEquals(listOf(tarefa.copy(status = TaskStatus.AGUARDANDO_APROVACAO)), estado.tarefas)
        assertEquals(listOf("com.whatsapp", "com.exemplo.jogo"), estado.blockedPackages)
    }

    @Test
    fun erroHttpViraApiExceptionComStatus() {
        val codigo = api.criarFamilia()
        // The next code after this one, wrapped and zero-padded to six digits.
        val outro = (codigo.toInt() + 1).mod(1_000_000).toString().padStart(6, '0')
        assertFalse(api.familiaExiste(outro))
        val erro = assertThrows(ApiException::class.java) { api.excluirTarefa(codigo, "nenhuma") }
        assertEquals(404, erro.httpStatus)
        assertTrue(erro.message!!.startsWith("HTTP 404 em /familias/$codigo/tarefas/nenhuma"))

        // Only a 404 means "no such family": a server that can't be reached propagates.
        val porta = ServerSocket(0).use { it.localPort }
        assertThrows(ConnectException::class.java) { UnlockTaskApi("http://127.0.0.1:$porta").familiaExiste(codigo) }
    }
}
