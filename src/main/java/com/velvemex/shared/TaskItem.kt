package com.velvemex.shared

data class TaskItem(
    val id: String,
    val titulo: String,
    val descricao: String,
    val status: TaskStatus
) {
    companion object {
        /** A missing text becomes "", and a missing or unknown status PENDENTE. */
        fun fromMap(id: String, mapa: Map<*, *>): TaskItem = TaskItem(
            id = id,
            titulo = mapa["titulo"] as? String ?: "",
            descricao = mapa["descricao"] as? String ?: "",
            status = TaskStatus.entries.firstOrNull { it.name == mapa["status"] } ?: TaskStatus.PENDENTE
        )
    }
}
