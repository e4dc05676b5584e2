/*
 * Wraps the family server's REST endpoints. Each public call builds a path, and a JSON body where
 * needed, and sends it through the one blocking request helper. The reply text is then parsed into
 * FamilyState or TaskItem. Non-2xx replies become ApiException carrying the HTTP status, which
 * familiaExiste uses to tell a missing code apart from other failures.
 */
package com.velvemex.shared

import java.net.HttpURLConnection
import java.net.URL

/** Cliente HTTP fino do servidor UnlockTask; a propriedade `unlocktask.server` troca o endereço. */
class UnlockTaskApi(
    private val baseUrl: String = System.getProperty("unlocktask.server") ?: "https://servidor.example"
) {

    /** POST /familias -> devolve o código de pareamento criado. */
    fun criarFamilia(): String {
        val body = request("POST", "/familias")
        // A missing or non-string codigo becomes an ApiException with status 0, a value no real
        // HTTP reply carries.
        return JsonMin.parseObject(body)["codigo"] as? String
            ?: throw ApiException(0, "servidor nao retornou o codigo")
    }

    /** GET /familias/{codigo} -> estado atual da família. */
    fun obterEstado(codigo: String): FamilyState =
        parseFamilyState(request("GET", "/familias/$codigo"))

    /** Retorna true se o código existe na API, false se 404. Outros erros propagam. */
    fun familiaExiste(codigo: String): Boolean =
        try {
            obterEstado(codigo)
            true
        } catch (e: ApiException) {
            // Only 404 means absent; a 500 is rethrown, and network IOExceptions pass through
            // untouched because they are not ApiException.
            if (e.httpStatus == 404) false else throw e
        }

    fun criarTarefa(codigo: String, titulo: String, descricao: String): TaskItem {
        val body = JsonMin.obj("titulo" to titulo, "descricao" to descricao)
        return parseTask(request("POST", "/familias/$codigo/tarefas", body))
    }

    fun definirStatus(codigo: String, tarefaId: String, status: TaskStatus): TaskItem {
        val body = JsonMin.obj("status" to status.name)
        return parseTask(request("PUT", "/familias/$codigo/tarefas/$tarefaId", body))
    }

    fun excluirTarefa(codigo: String, tarefaId: String) {
        request("DELETE", "/familias/$codigo/tarefas/$tarefaId")
    }

    fun salvarAppsBloqueados(codigo: String, packages: List<String>) {
        // The list is embedded as the single packages field, and the reply body is ignored.
        val body = """{"packages":${JsonMin.arr(packages)}}"""
        request("PUT", "/familias/$codigo/apps-bloqueados", body)
    }

    /** Faz a requisição; devolve o corpo da resposta ou lança [ApiException]. */
    private fun request(method: String, path: String, body: String? = null): String {
        val conector = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conector.requestMethod = method
            conector.connectTimeout = 10_000
            conector.readTimeout = 15_000
            conector.setRequestProperty("Accept", "application/json")

            if (body != null) {
                conector.doOutput = true
                conector.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                conector.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val status = conector.responseCode
            // errorStream can be null when the server sends no error body, so the safe calls below
            // yield empty text instead of failing.
            val fluxo = if (status in 200..299) conector.inputStream else conector.errorStream
            val texto = fluxo?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // Only the first 300 characters of the error body go into the message.
                throw ApiException(status, "HTTP $status em $path: ${texto.take(300)}")
            }

            return texto
        } finally {
            // Runs on success and on every thrown exception alike, releasing the connection.
            conector.disconnect()
        }
    }

    companion object {
        fun parseFamilyState(json: String): FamilyState {
            val mapa = JsonMin.parseObject(json)
            // Missing or wrongly typed fields fall back to empty lists or an empty code rather
            // than throwing, and entries of the wrong type are dropped.
            val pacotes = (mapa["blockedPackages"] as? List<*>)?.filterIsInstance<String>().orEmpty()
            val tarefas = (mapa["tarefas"] as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?.map { TaskItem.fromMap(it["id"] as? String ?: "", it) }
                .orEmpty()
            return FamilyState(
                codigo = mapa["codigo"] as? String ?: "",
                blockedPackages = pacotes,
                tarefas = tarefas
            )
        }

        fun parseTask(json: String): TaskItem {
            val mapa = JsonMin.parseObject(json)
            return TaskItem.fromMap(mapa["id"] as? String ?: "", mapa)
        }
    }
}
