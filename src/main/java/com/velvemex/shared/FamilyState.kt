package com.velvemex.shared

/** Estado remoto de uma família: o código, os apps bloqueados e as tarefas. */
data class FamilyState(
    val codigo: String,
    val blockedPackages: List<String>,
    val tarefas: List<TaskItem>
)
