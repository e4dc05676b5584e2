/*
 * Checks the blocking rule on one task per status and on all-approved and empty lists, plus the
 * shape and uniqueness of the preset package names.
 */
package com.velvemex.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UnlockCalculatorTest {
    private fun tarefa(id: String, status: TaskStatus) = TaskItem(id, id, "", status)

    @Test
    fun bloqueiaEnquantoHouverTarefaNaoAprovada() {
        // In entry order PENDENTE, AGUARDANDO_APROVACAO, APROVADA, RECUSADA, three are not
        // approved and index 1 is the only one awaiting approval.
        val tarefas = TaskStatus.entries.map { tarefa(it.name, it) }
        assertEquals(3, UnlockCalculator.pendingCount(tarefas))
        assertTrue(UnlockCalculator.isBlocked(tarefas))
        assertEquals(listOf(tarefas[1]), UnlockCalculator.awaitingApproval(tarefas))

        val aprovadas = listOf(tarefa("a", TaskStatus.APROVADA), tarefa("b", TaskStatus.APROVADA))
        assertEquals(0, UnlockCalculator.pendingCount(aprovadas))
        assertFalse(UnlockCalculator.isBlocked(aprovadas))
        assertFalse(UnlockCalculator.isBlocked(emptyList()))
        assertEquals(emptyList<TaskItem>(), UnlockCalculator.awaitingApproval(aprovadas))
    }

    @Test
    fun appsProntosTemPacotesValidosEDistintos() {
        val pacotes = PresetApps.list.map { it.pacote }
        assertTrue(pacotes.isNotEmpty())
        assertEquals(pacotes, pacotes.distinct())
        assertTrue(pacotes.all { Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+").matches(it) })
    }
}
