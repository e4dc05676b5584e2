package com.velvemex.shared

/** Regras de bloqueio: o celular fica bloqueado enquanto houver tarefa não aprovada. */
object UnlockCalculator {
    fun awaitingApproval(tasks: List<TaskItem>): List<TaskItem> =
        tasks.filter { it.status == TaskStatus.AGUARDANDO_APROVACAO }

    fun pendingCount(tasks: List<TaskItem>): Int =
        tasks.count { it.status != TaskStatus.APROVADA }

    fun isBlocked(tasks: List<TaskItem>): Boolean = pendingCount(tasks) > 0
}
