package com.velvemex.controlador

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvemex.shared.ApiException
import com.velvemex.shared.TaskStatus
import com.velvemex.shared.UnlockCalculator
import com.velvemex.shared.UnlockTaskApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mantém o estado do celular controlador.
 */
class ControllerViewModel(application: Application) : AndroidViewModel(application) {

    internal val api = UnlockTaskApi()

    private val _state = MutableStateFlow(
        ControllerUiState(
            pairingCode = Prefs.pairingCode(application),
            isLinkedDevice = Prefs.isLinkedDevice(application),
        ),
    )
    val state: StateFlow<ControllerUiState> = _state.asStateFlow()

    private var pollingJob: Job? = null

    // Counts local changes to the blocked list; a read begun before one doesn't undo it.
    private var blockedChanges = 0

    init {
        // Se já houver pareamento, retoma a escuta imediatamente.
        _state.value.pairingCode?.let { startPolling(it) }
    }

    // ── Pareamento ──────────────────────────────────────────────────────────

    /** Tenta entrar na família cujo código foi digitado. */
    fun joinFamily(rawCode: String) {
        val code = rawCode.trim()
        // Accepts exactly 6 digit characters after trimming. For example, " 123456 " passes and
        // "12345" is rejected without calling the server.
        if (code.length != 6 || !code.all { it.isDigit() }) {
            _state.update { it.copy(error = "Digite o codigo de 6 digitos mostrado no celular controlado.") }
            return
        }
        _state.update { it.copy(isJoining = true, error = null) }
        viewModelScope.launch {
            try {
                val existe = withContext(Dispatchers.IO) { api.familiaExiste(code) }
                if (!existe) {
                    _state.update {
                        it.copy(isJoining = false, error = "Codigo nao encontrado. Confira o numero no celular controlado.")
                    }
                    return@launch
                }
                // Saved before polling starts, so a restart finds the code and init resumes
                // polling.
                Prefs.savePairingCode(getApplication(), code)
                _state.update { it.copy(pairingCode = code, isJoining = false) }
                startPolling(code)
            } catch (e: Exception) {
                _state.update { it.copy(isJoining = false, error = friendlyError(e)) }
            }
        }
    }

    /** Abandona a família atual e volta para a tela de pareamento. */
    fun leaveFamily() {
        // The loop is stopped before the state is reset, so it does not fill the fresh state with
        // this family's tasks again.
        pollingJob?.cancel()
        Prefs.clearPairingCode(getApplication())
        Prefs.setLinkedDevice(getApplication(), false)
        _state.value = ControllerUiState()
    }

    // ── Tarefas ─────────────────────────────────────────────────────────────

    /** Cria uma nova tarefa na família pareada. */
    fun createTask(titulo: String, descricao: String) {
        // Without pairing there is no family, so the call does nothing and shows no error.
        val codigo = _state.value.pairingCode ?: return
        if (titulo.isBlank()) {
            _state.update { it.copy(error = "De um titulo para a tarefa.") }
            return
        }
        runAction(codigo) {
            api.criarTarefa(codigo, titulo.trim(), descricao.trim())
        }
    }

    /** Aprova uma tarefa. */
    fun approve(taskId: String) = setStatus(taskId, TaskStatus.APROVADA)

    /** Recusa uma tarefa. */
    fun reject(taskId: String) = setStatus(taskId, TaskStatus.RECUSADA)

    /** Exclui uma tarefa da fila remota. */
    fun deleteTask(taskId: String) {
        val codigo = _state.value.pairingCode ?: return
        runAction(codigo) { api.excluirTarefa(codigo, taskId) }
    }

    /** Adiciona ou remove um app da lista de bloqueio remota. */
    fun setPackageBlocked(packageName: String, blocked: Boolean) {
        val codigo = _state.value.pairingCode ?: return
        val cleanPackage = packageName.trim()
        if (cleanPackage.isEmpty()) return

        // Built from the current list, and the whole list is sent. distinct keeps a repeat add
        // from duplicating the name, and removing a name not in the list leaves it unchanged.
        val atuais = _state.value.blockedPackages
        val proximos = if (blocked) {
            (atuais + cleanPackage).distinct()
        } else {
            atuais - cleanPackage
        }
        // Kept at once, so a second tap before the reload builds on this change.
        blockedChanges++
        _state.update { it.copy(blockedPackages = proximos) }

        runAction(codigo) { api.salvarAppsBloqueados(codigo, proximos) }
    }

    /** Relê o estado remoto agora, sem esperar o próximo ciclo. */
    fun refresh() {
        val codigo = _state.value.pairingCode ?: return
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch { refreshOnce(codigo) }
    }

    /** Marca ou desmarca este celular como o celular controlado da família. */
    fun linkDevice() = setLinkedDevice(true)

    fun unlinkDevice() = setLinkedDevice(false)

    private fun setLinkedDevice(linked: Boolean) {
        Prefs.setLinkedDevice(getApplication(), linked)
        _state.update { it.copy(isLinkedDevice = linked) }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    // ── Interno ─────────────────────────────────────────────────────────────

    private fun setStatus(taskId: String, status: TaskStatus) {
        val codigo = _state.value.pairingCode ?: return
        runAction(codigo) { api.definirStatus(codigo, taskId, status) }
    }

    /** Executa uma ação na nuvem e recarrega o estado. */
    private fun runAction(codigo: String, block: () -> Unit) {
        viewModelScope.launch {
            try {
                // The block runs on the IO dispatcher, and the reload happens only if it did not
                // throw.
                withContext(Dispatchers.IO) { block() }
                // Recarrega imediatamente, sem esperar o próximo ciclo.
                refreshOnce(codigo)
            } catch (e: Exception) {
                _state.update { it.copy(error = friendlyError(e)) }
            }
        }
    }

    /** Relê periodicamente o estado remoto para manter a lista atualizada. */
    private fun startPolling(codigo: String) {
        // Cancels any earlier loop so only one runs per code, even when joinFamily follows a
        // resumed pairing from init.
        pollingJob?.cancel()
        _state.update { it.copy(isLoading = true) }
        pollingJob = viewModelScope.launch {
            while (true) {
                refreshOnce(codigo)
                delay(POLL_MS)
            }
        }
    }

    /**
     * Catches every failure but its own cancellation, so one failed request never ends the loop. It also
     * clears any error once a read succeeds and sets isLoading to false after the first answer.
     */
    private suspend fun refreshOnce(codigo: String) {
        val changesBefore = blockedChanges
        try {
            val fila = withContext(Dispatchers.IO) { api.obterEstado(codigo) }
            _state.update { atual ->
                atual.copy(
                    tasks = fila.tarefas,
                    blockedPackages = if (changesBefore == blockedChanges) fila.blockedPackages else atual.blockedPackages,
                    isBlocked = UnlockCalculator.isBlocked(fila.tarefas),
                    isLoading = false,
                    error = null,
                )
            }
        } catch (e: Exception) {
            // A loop stopped meanwhile (leaving, or a new loop) leaves the state alone.
            currentCoroutineContext().ensureActive()
            _state.update { it.copy(isLoading = false, error = friendlyError(e)) }
        }
    }

    private fun friendlyError(e: Throwable): String = when {
        // Only an HTTP 404 becomes the not-found text. Any other failure shows e.message.
        e is ApiException && e.httpStatus == 404 ->
            "Codigo nao encontrado no servidor. Confira o numero no celular controlado."
        else ->
            "Nao foi possivel falar com o servidor (https://servidor.example). " +
                "Verifique a internet deste celular. Detalhe: ${e.message}"
    }

    companion object {
        /**
         * 3 seconds between the end of one read and the start of the next.
         */
        private const val POLL_MS = 3_000L
    }
}
