/*
 * Immutable snapshot of the controller screen's data and flags; the defaults describe an unpaired,
 * idle state with no error.
 */
package com.velvemex.controlador

import com.velvemex.shared.TaskItem

data class ControllerUiState(
    val pairingCode: String? = null,
    val tasks: List<TaskItem> = emptyList(),
    val blockedPackages: List<String> = emptyList(),
    val isBlocked: Boolean = false,
    val isLoading: Boolean = false,
    val isJoining: Boolean = false,
    val isLinkedDevice: Boolean = false,
    val error: String? = null
)
