/*
 * Drives MainActivity under Robolectric and checks both what the screen shows and what reached the
 * server. One ServidorSubstituto is started for the whole class in the companion, and its URL is
 * written to the system property unlocktask.server before any test runs. Each test instance makes
 * a new family through celular, an UnlockTaskApi on the same server, which the tests also use to
 * seed and inspect tasks and blocked apps behind the screen's back. Screens are opened with abrir,
 * driven by their visible texts, and awaited with esperar or noServidor, since loads and saves
 * finish after the tap returns.
 */
package com.velvemex.controlador

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velvemex.shared.PresetApps
import com.velvemex.shared.TaskStatus
import com.velvemex.shared.UnlockTaskApi
import com.velvemex.stubs.ServidorSubstituto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** The app's jobs, from MainActivity through UnlockTaskApi and HTTP to the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the whole home list is composed without scrolling.
@Config(qualifiers = "w480dp-h2400dp")
class ControllerAppTest {
    /**
     * An empty rule, because the activity is launched by ActivityScenario in abrir rather than by
     * the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The controlled phone's side, played by the test. */
    private val celular = UnlockTaskApi(servidor.url)
    /**
     * JUnit builds a new instance for each test, so every test gets its own family on the shared
     * server.
     */
    private val codigo = celular.criarFamilia()

    private fun abrir(codigoSalvo: String? = null): ActivityScenario<MainActivity> {
        // AndroidViewModelFactory keeps its first Application in a static; Robolectric makes a new one each test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Saving before launch makes the app start with a code already stored, as after an earlier
        // entry.
        codigoSalvo?.let { Prefs.savePairingCode(app, it) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 10 s of real time for any node containing texto; parte = false demands the whole
     * text, so a package name matches only a node showing exactly that.
     */
    private fun esperar(texto: String, parte: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(texto, substring = parte)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks at once without waiting, so callers idle or wait for something else first.
     */
    private fun ausente(texto: String) = compose.onNodeWithText(texto, substring = true).assertDoesNotExist()

    /**
     * Polls server state read through celular while Compose keeps processing, for taps whose
     * requests finish later.
     */
    private fun noServidor(condicao: () -> Boolean) = compose.waitUntil(10_000, condicao)

    private fun entrarNaFamilia(): ActivityScenario<MainActivity> {
        val cena = abrir()
        compose.onNodeWithText("Codigo").performTextInput(codigo)
        compose.onNodeWithText("Entrar").performClick()
        // Any text containing CELULAR marks that the home screen has loaded.
        esperar("CELULAR")
        return cena
    }

    @Test
    fun semCodigoSalvoMostraATelaDeEntrada() {
        abrir()
        esperar("Digite o codigo de 6 digitos mostrado no celular controlado (app UnlockTask)")
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun comCodigoSalvoMostraOInicioERele() {
        celular.criarTarefa(codigo, "Arrumar a cama", "")
        abrir(codigo)
        esperar("Arrumar a cama")
        celular.criarTarefa(codigo, "Escovar os dentes", "")
        // After idling, the new task is still absent, so nothing rereads right away; moving the
        // main looper's clock 3 s is what brings the reread.
        compose.waitForIdle()
        ausente("Escovar os dentes")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        esperar("Escovar os dentes")
    }

    @Test
    fun entrarComCodigoValidoSalvaECarrega() {
        celular.criarTarefa(codigo, "Lavar a louca", "")
        celular.salvarAppsBloqueados(codigo, listOf("com.exemplo.jogo"))
        entrarNaFamilia()
        esperar("Lavar a louca")
        esperar("com.exemplo.jogo", parte = false)
        assertEquals(codigo, Prefs.pairingCode(app))
    }

    @Test
    fun entrarRecusaCodigoCurtoEDesconhecido() {
        abrir()
        compose.onNodeWithText("Codigo").performTextInput("123")
        compose.onNodeWithText("Entrar").performClick()
        // An unchecked code would reach the server and come back as "Codigo nao encontrado".
        esperar("Digite o codigo de 6 digitos mostrado no celular controlado.")

        // A valid-looking six-digit code other than this family's: 041233 gives 041234, and 999999
        // wraps to 000000.
        val desconhecido = (codigo.toInt() + 1).mod(1_000_000).toString().padStart(6, '0')
        // The field is now found by what it holds, 123, and emptied before the next code is typed.
        compose.onNodeWithText("123").performTextClearance()
        compose.onNodeWithText("Codigo").performTextInput(desconhecido)
        compose.onNodeWithText("Entrar").performClick()
        esperar("Codigo nao encontrado. Confira o numero no celular controlado.")
        // Neither the short nor the unknown code gets stored.
        assertNull(Prefs.pairingCode(app))
    }

    @Test
    fun bannerContaAsPendentes() {
        val lavar = celular.criarTarefa(codigo, "Lavar", "")
        celular.criarTarefa(codigo, "Ler", "")
        celular.definirStatus(codigo, lavar.id, TaskStatus.APROVADA)
        celular.criarTarefa(codigo, "Varrer", "")
        entrarNaFamilia()
        esperar("CELULAR BLOQUEADO")
        // Lavar is approved, so Ler and Varrer remain: every status other than APROVADA counts as
        // pending.
        esperar("2 tarefa(s) pendente(s)")
    }

    @Test
    fun atualizarReleOServidorNaHora() {
        entrarNaFamilia()
        esperar("Nenhuma tarefa")
        celular.criarTarefa(codigo, "Estudar", "")
        // No clock is advanced here, so the new task can only arrive through this tap.
        compose.onNodeWithText("Atualizar").performClick()
        esperar("CELULAR BLOQUEADO")
        esperar("Estudar")
    }

    @Test
    fun criarTarefaPedeTituloECriaPendente() {
        entrarNaFamilia()
        compose.onNodeWithText("Criar tarefa").performClick()
        esperar("De um titulo para a tarefa.")
        // An empty title is refused before anything reaches the server.
        assertTrue(celular.obterEstado(codigo).tarefas.isEmpty())

        compose.onNodeWithText("Titulo").performTextInput("Dever de casa")
        compose.onNodeWithText("Descricao").performTextInput("Matematica")
        compose.onNodeWithText("Criar tarefa").performClick()
        esperar("Pendente")
        val tarefa = celular.obterEstado(codigo).tarefas.single()
        assertEquals(listOf("Dever de casa", "Matematica"), listOf(tarefa.titulo, tarefa.descricao))
        assertEquals(TaskStatus.PENDENTE, tarefa.status)
    }

    @Test
    fun aprovarERecusarOQueOCelularDizQueFez() {
        val louca = celular.criarTarefa(codigo, "Louca", "")
        val cama = celular.criarTarefa(codigo, "Cama", "")
        celular.definirStatus(codigo, louca.id, TaskStatus.AGUARDANDO_APROVACAO)
        entrarNaFamilia()
        esperar("Aguardando aprovacao")
        compose.onNodeWithText("Aprovar").performClick()
        // Index 0 is Louca because the server lists tasks in creation order; there is one Aprovar
        // because only Louca awaits approval.
        noServidor { celular.obterEstado(codigo).tarefas[0].status == TaskStatus.APROVADA }
        esperar("Aprovada")

        celular.definirStatus(codigo, cama.id, TaskStatus.AGUARDANDO_APROVACAO)
        compose.onNodeWithText("Atualizar").performClick()
        esperar("Recusar")
        compose.onNodeWithText("Recusar").performClick()
        noServidor { celular.obterEstado(codigo).tarefas[1].status == TaskStatus.RECUSADA }
    }

    @Test
    fun excluirTarefa() {
        celular.criarTarefa(codigo, "Passear", "")
        entrarNaFamilia()
        esperar("Passear")
        compose.onNodeWithText("Excluir").performClick()
        noServidor { celular.obterEstado(codigo).tarefas.isEmpty() }
        esperar("Nenhuma tarefa")
    }

    @Test
    fun appsBloqueadosSalvosNoServidor() {
        // The first two preset packages; the first toggles on the screen follow PresetApps.list
        // order.
        val (preset, segundo) = PresetApps.list.take(2).map { it.pacote }
        entrarNaFamilia()
        // Two taps before any reload: the second list must still hold the first change.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // The server's list follows the order of the taps.
        noServidor { celular.obterEstado(codigo).blockedPackages == listOf(preset, segundo) }
        compose.onAllNodes(isToggleable())[1].performClick()
        noServidor { celular.obterEstado(codigo).blockedPackages == listOf(preset) }
        esperar(preset, parte = false)

        compose.onNodeWithText("Adicionar").performClick()
        // The surrounding spaces are trimmed before saving, as the equality below shows.
        compose.onNodeWithText("Pacote").performTextInput(" com.exemplo.jogo ")
        compose.onNodeWithText("Adicionar").performClick()
        noServidor { "com.exemplo.jogo" in celular.obterEstado(codigo).blockedPackages }
        // The blank one sent first was ignored.
        assertEquals(listOf(preset, "com.exemplo.jogo"), celular.obterEstado(codigo).blockedPackages)

        esperar("com.exemplo.jogo", parte = false)
        // The first toggle after the presets belongs to the added package; switching it off leaves
        // only the preset.
        compose.onAllNodes(isToggleable())[PresetApps.list.size].performClick()
        noServidor { celular.obterEstado(codigo).blockedPackages == listOf(preset) }
    }

    @Test
    fun vincularEsteCelularSobreviveAoReinicio() {
        val cena = entrarNaFamilia()
        compose.onNodeWithText("Usar ESTE celular como controlado").performClick()
        esperar("Parar de ser o celular controlado")
        // Reopening without a saved code still shows the linked state, so that flag is kept in
        // Prefs.
        cena.close()

        abrir()
        esperar("Parar de ser o celular controlado")
        compose.onNodeWithText("Parar de ser o celular controlado").performClick()
        esperar("Usar ESTE celular como controlado")
        assertFalse(Prefs.isLinkedDevice(app))
    }

    @Test
    fun erroApareceEOkLimpa() {
        val tarefa = celular.criarTarefa(codigo, "Passear", "")
        entrarNaFamilia()
        esperar("Passear")
        // Deleted behind the screen's back, so the tap's request gets a 404, which the screen
        // reports with this text.
        celular.excluirTarefa(codigo, tarefa.id)
        compose.onNodeWithText("Excluir").performClick()
        esperar("Codigo nao encontrado no servidor.")
        compose.onNodeWithText("OK").performClick()
        ausente("Codigo nao encontrado no servidor.")
    }

    @Test
    fun sairDaFamiliaVoltaParaAEntrada() {
        val cena = entrarNaFamilia()
        compose.onNodeWithText("Usar ESTE celular como controlado").performClick()
        compose.onNodeWithText("Sair da familia").performClick()
        esperar("Entrar")
        assertNull(Prefs.pairingCode(app))
        assertFalse(Prefs.isLinkedDevice(app))
        cena.close()

        // Leaving while a read is still waiting for its answer shows no error afterwards.
        val semResposta = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10_000 }
        // While the property names a socket that accepts but never answers, the screen's first
        // read goes there; it is switched back at once so later requests reach the shared server.
        System.setProperty("unlocktask.server", "http://127.0.0.1:${semResposta.localPort}")
        abrir(codigo)
        System.setProperty("unlocktask.server", servidor.url)
        esperar("Sair da familia")
        // accept waits at most 10 s (soTimeout) for that read and throws if none comes; the leave
        // tap happens while it is pending, and only then is a valid 200 answer written before both
        // sockets close.
        semResposta.use { it.accept() }.use { leitura ->
            compose.onNodeWithText("Sair da familia").performClick()
            val corpo = """{"codigo":"$codigo","blockedPackages":[],"tarefas":[]}"""
            // Content-Length counts chars, which equal bytes here because the body is ASCII.
            leitura.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${corpo.length}\r\n\r\n$corpo".toByteArray())
        }
        // Real time for the late answer to be handled before checking that no error appeared.
        Thread.sleep(500)
        compose.waitForIdle()
        ausente("Nao foi possivel falar com o servidor")
    }

    companion object {
        /**
         * Runs at class initialisation, before celular is built and before any activity is
         * launched.
         */
        private val servidor = ServidorSubstituto().iniciar().also { System.setProperty("unlocktask.server", it.url) }
    }
}
