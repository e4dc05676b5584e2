package com.velvemex.shared

/** Estado de uma tarefa; o nome é o que o servidor envia e recebe. */
enum class TaskStatus { PENDENTE, AGUARDANDO_APROVACAO, APROVADA, RECUSADA }
