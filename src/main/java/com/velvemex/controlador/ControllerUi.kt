/*
 * Compose screens for the controlling side, driven by a single ControllerViewModel:
 * ControllerScreen collects its state, and that state decides everything that is drawn. Data flows
 * one way. Each composable receives the current ControllerUiState snapshot and sends user actions
 * back as ViewModel method references or lambdas, and the screen changes only once the ViewModel
 * publishes new state. The only local state is unsent text input (the pairing code, the new task
 * fields and the custom package). Before a family is joined, only the join form appears;
 * afterwards a single scrolling list shows the status, the approvals, the task form, all tasks and
 * the blocked-apps editor.
 */
package com.velvemex.controlador

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvemex.shared.PresetApps
import com.velvemex.shared.TaskItem
import com.velvemex.shared.TaskStatus
import com.velvemex.shared.UnlockCalculator

/**
 * "Controlador" mode: a family member enters the controlled device's pairing code,
 * then views/creates tasks, approves/refuses the device's "already done" reports,
 * and sets the blocked-apps list.
 *
 * Plain Compose Modifiers and Material 3 defaults: big lists, big buttons, one task per card.
 */
@Composable
fun ControllerScreen(vm: ControllerViewModel) {
    // collectAsState recomposes the screen on every emission of vm.state, so all the branches
    // below read the same snapshot.
    val state by vm.state.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("UnlockTask Controlador", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // The error card sits above both the join form and the home list, so it shows in either
        // mode; it stays until clearError produces a state whose error is null.
        state.error?.let { msg ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(msg, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = vm::clearError) { Text("OK") }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // The whole layout switches on pairingCode alone: null shows the join form, and any
        // non-null value shows the home list.
        if (state.pairingCode == null) {
            JoinContent(state = state, onJoin = vm::joinFamily)
        } else {
            HomeContent(state = state, vm = vm)
        }
    }
}

@Composable
private fun JoinContent(state: ControllerUiState, onJoin: (String) -> Unit) {
    // The typed code lives only in this composable through remember, so it survives recomposition
    // but not a configuration change or leaving the join form.
    var code by remember { mutableStateOf("") }
    Text(
        "Digite o codigo de 6 digitos mostrado no celular controlado (app UnlockTask) para gerenciar as tarefas dele.",
        style = MaterialTheme.typography.bodyLarge
    )
    Spacer(Modifier.height(16.dp))
    // Only digits are kept, and at most six of them; for example, typing or pasting "12a-3456789"
    // leaves "123456".
    OutlinedTextField(
        value = code,
        onValueChange = { input -> code = input.filter { it.isDigit() }.take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Codigo") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
    Spacer(Modifier.height(12.dp))
    // While isJoining is true, the button is swapped for a spinner, so this form cannot send a
    // second join; the button passes the code as it stands, from zero to six digits, with no
    // length check here.
    if (state.isJoining) {
        CircularProgressIndicator()
    } else {
        Button(onClick = { onJoin(code) }, modifier = Modifier.fillMaxWidth()) { Text("Entrar") }
    }
}

@Composable
private fun HomeContent(state: ControllerUiState, vm: ControllerViewModel) {
    // Everything after joining is in one LazyColumn, so the whole page scrolls as a unit and
    // off-screen rows are not composed.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { StatusBanner(state) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = vm::refresh) { Text("Atualizar") }
                // Only one of the two buttons shows, chosen by isLinkedDevice, so linkDevice and
                // unlinkDevice are never both offered.
                if (state.isLinkedDevice) {
                    OutlinedButton(onClick = vm::unlinkDevice) { Text("Parar de ser o celular controlado") }
                } else {
                    OutlinedButton(onClick = vm::linkDevice) { Text("Usar ESTE celular como controlado") }
                }
            }
        }
        item { TextButton(onClick = vm::leaveFamily) { Text("Sair da familia") } }
        // The spinner is an extra row at the top; the rest of the list is still drawn under it
        // from the current state.
        if (state.isLoading) {
            item { CircularProgressIndicator() }
        }

        // Recomputed from state.tasks on every composition of the list, so the approval section
        // appears or vanishes as soon as the tasks change.
        val awaiting = UnlockCalculator.awaitingApproval(state.tasks)
        if (awaiting.isNotEmpty()) {
            item { Text("Aguardando aprovacao", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            // The "await-" prefix keeps these keys apart from the plain it.id keys of the full
            // list below, where the same task appears again; LazyColumn fails on duplicate keys
            // (for id 7, the keys are "await-7" and 7).
            items(awaiting, key = { "await-${it.id}" }) { task ->
                ApprovalCard(task = task, onApprove = { vm.approve(task.id) }, onReject = { vm.reject(task.id) })
            }
        }

        item { Text("Nova tarefa", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        item {
            NewTaskForm(onCreate = { titulo, descricao -> vm.createTask(titulo, descricao) })
        }

        item { Text("Todas as tarefas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        // The empty message is held back while loading, so the first fetch shows the spinner
        // rather than "Nenhuma tarefa".
        if (state.tasks.isEmpty() && !state.isLoading) {
            item { Text("Nenhuma tarefa") }
        }
        // Keyed by id, so each task id must be unique within state.tasks, or the LazyColumn fails
        // on the duplicate key.
        items(state.tasks, key = { it.id }) { task ->
            TaskRowCard(task = task, onDelete = { vm.deleteTask(task.id) })
        }

        item { Text("Apps bloqueados neste celular", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        item {
            // onToggle receives (package, shouldBeBlocked), and every row in the editor funnels
            // into setPackageBlocked.
            BlockedAppsEditor(blockedPackages = state.blockedPackages, onToggle = vm::setPackageBlocked)
        }
    }
}

/** Big LIBERADO/BLOQUEADO banner. */
@Composable
private fun StatusBanner(state: ControllerUiState) {
    // The same flag picks both the card color and the wording, so color and text always agree.
    val blocked = state.isBlocked
    val container = if (blocked) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = container)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = if (blocked) "CELULAR BLOQUEADO" else "CELULAR LIBERADO",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // The count is only shown in the blocked text; the unblocked text is fixed.
            val pendentes = UnlockCalculator.pendingCount(state.tasks)
            Text(
                text = if (blocked) "$pendentes tarefa(s) pendente(s). Os apps da lista nao abrem."
                else "Nenhuma tarefa pendente. Todos os apps funcionam.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/** Card for a task the user reported as done; the family approves or refuses it. */
@Composable
private fun ApprovalCard(task: TaskItem, onApprove: () -> Unit, onReject: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(task.titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (task.descricao.isNotBlank()) Text(task.descricao, style = MaterialTheme.typography.bodyMedium)
            Text("O usuario diz que ja fez. Confira e decida:", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onApprove) { Text("Aprovar") }
                OutlinedButton(onClick = onReject) { Text("Recusar") }
            }
        }
    }
}

/** Editor for the blocked-packages set: the curated preset list (checkboxes) plus an
 *  arbitrary custom package field for any app not in the preset. */
@Composable
private fun BlockedAppsEditor(blockedPackages: List<String>, onToggle: (String, Boolean) -> Unit) {
    // Holds the package being typed; it is cleared right after Adicionar, whatever happens to the
    // request.
    var custom by remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Each checkbox's state comes from blockedPackages, not from local state, so a tick
            // only sticks once the ViewModel publishes a list that contains the package.
            PresetApps.list.forEach { app ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = app.pacote in blockedPackages,
                        onCheckedChange = { checked -> onToggle(app.pacote, checked) }
                    )
                    Column {
                        Text(app.nome, style = MaterialTheme.typography.bodyLarge)
                        Text(app.pacote, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Any package already in the blocked set that is NOT in the preset list
            // (added by hand below previously) also shows, checked, so toggling it off is possible.
            blockedPackages.filter { pkg -> PresetApps.list.none { it.pacote == pkg } }.forEach { pkg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The box is drawn as always checked, so any click can only mean unblock, and
                    // false is sent without looking at the new value.
                    Checkbox(checked = true, onCheckedChange = { onToggle(pkg, false) })
                    Text(pkg, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Outro app: digite o nome do pacote (ex.: com.exemplo.jogo). Voce acha o pacote na pagina do app na Play Store, no fim do endereco (id=...).", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // weight(1f) lets the field take the width that Adicionar leaves over.
                OutlinedTextField(
                    value = custom,
                    onValueChange = { custom = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Pacote") },
                    singleLine = true
                )
                // The text is sent exactly as typed, without trimming, and the field is emptied at
                // once.
                TextButton(onClick = {
                    onToggle(custom, true)
                    custom = ""
                }) { Text("Adicionar") }
            }
        }
    }
}

/** Compact card for one existing task, with a delete button. */
@Composable
private fun TaskRowCard(task: TaskItem, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // The weighted column takes the free width, which keeps Excluir pinned to the right
            // however long the title is.
            Column(modifier = Modifier.weight(1f)) {
                Text(task.titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (task.descricao.isNotBlank()) Text(task.descricao, style = MaterialTheme.typography.bodySmall)
                // The raw enum is mapped to a user-facing label through statusLabel below.
                Text(statusLabel(task.status), style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = onDelete) { Text("Excluir") }
        }
    }
}

@Composable
private fun NewTaskForm(onCreate: (titulo: String, descricao: String) -> Unit) {
    // This form sits in a LazyColumn item, so plain remember state is dropped if the item scrolls
    // out of view and is disposed, and half-typed text is then lost.
    var titulo by remember { mutableStateOf("") }
    var descricao by remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            OutlinedTextField(
                value = titulo,
                onValueChange = { titulo = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Titulo") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = descricao,
                onValueChange = { descricao = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Descricao") }
            )
            Spacer(Modifier.height(8.dp))
            // Both fields are passed as typed and cleared straight after onCreate returns, with no
            // check on blank input here.
            Button(
                onClick = {
                    onCreate(titulo, descricao)
                    titulo = ""
                    descricao = ""
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Criar tarefa") }
        }
    }
}

/**
 * The when has no else branch, so it compiles only while these four cases cover every TaskStatus;
 * a new status must get a label here.
 */
private fun statusLabel(status: TaskStatus): String = when (status) {
    TaskStatus.PENDENTE -> "Pendente"
    TaskStatus.AGUARDANDO_APROVACAO -> "Aguardando aprovacao"
    TaskStatus.APROVADA -> "Aprovada"
    TaskStatus.RECUSADA -> "Recusada"
}
