// STAND-IN: not the family's real server, which can't be had here. A small in-memory
// replacement for exactly the routes UnlockTaskApi calls, compiled with the tests and
// started by them on a free localhost port (see README.md).
package com.velvemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velvemex.shared.JsonMin
import com.velvemex.shared.TaskStatus
import java.net.InetSocketAddress
import java.util.concurrent.ThreadLocalRandom

class ServidorSubstituto {
    private class Familia {
        val tarefas = LinkedHashMap<String, Map<String, String>>()
        var pacotes = listOf<String>()
    }

    private class Resposta(val status: Int, val corpo: String? = null)

    private val familias = HashMap<String, Familia>()
    private var proximoId = 1

    // The default executor answers one request at a time, so the maps need no locks.
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { troca -> troca.use { responder(it) } }
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun iniciar(): ServidorSubstituto = apply { http.start() }

    private fun responder(troca: HttpExchange) {
        val resposta = try {
            val corpo = troca.requestBody.bufferedReader(Charsets.UTF_8).readText()
            rota(troca.requestMethod, troca.requestURI.path.trim('/').split('/'), corpo)
        } catch (e: IllegalArgumentException) {
            Resposta(400, JsonMin.obj("erro" to (e.message ?: "")))
        }
        val bytes = resposta.corpo?.toByteArray(Charsets.UTF_8)
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(resposta.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { troca.responseBody.write(it) }
    }

    private fun rota(metodo: String, partes: List<String>, corpo: String): Resposta {
        if (partes.firstOrNull() != "familias") return Resposta(404)
        if (partes.size == 1 && metodo == "POST") {
            var codigo: String
            do codigo = "%06d".format(ThreadLocalRandom.current().nextInt(1_000_000)) while (codigo in familias)
            familias[codigo] = Familia()
            return Resposta(201, JsonMin.obj("codigo" to codigo))
        }
        val codigo = partes.getOrNull(1)
        val familia = familias[codigo] ?: return Resposta(404)
        return when {
            partes.size == 2 && metodo == "GET" -> Resposta(
                200,
                """{"codigo":"$codigo","blockedPackages":${JsonMin.arr(familia.pacotes)},""" +
                    """"tarefas":${familia.tarefas.values.joinToString(",", "[", "]") { tarefaJson(it) }}}"""
            )
            partes.size == 3 && partes[2] == "apps-bloqueados" && metodo == "PUT" -> {
                familia.pacotes = (JsonMin.parseObject(corpo)["packages"] as? List<*>)
                    ?.map { it as? String ?: throw IllegalArgumentException("pacote invalido") }
                    ?: throw IllegalArgumentException("faltam os pacotes")
                Resposta(204)
            }
            partes.size == 3 && partes[2] == "tarefas" && metodo == "POST" -> {
                val dados = JsonMin.parseObject(corpo)
                val id = "t${proximoId++}"
                familia.tarefas[id] = mapOf(
                    "id" to id,
                    "titulo" to (dados["titulo"] as? String ?: throw IllegalArgumentException("falta o titulo")),
                    "descricao" to (dados["descricao"] as? String ?: ""),
                    "status" to TaskStatus.PENDENTE.name
                )
                Resposta(201, tarefaJson(familia.tarefas.getValue(id)))
            }
            partes.size == 4 && partes[2] == "tarefas" -> {
                val id = partes[3]
                val tarefa = familia.tarefas[id] ?: return Resposta(404)
                when (metodo) {
                    "PUT" -> {
                        val status = JsonMin.parseObject(corpo)["status"]
                        if (TaskStatus.entries.none { it.name == status }) throw IllegalArgumentException("status invalido")
                        familia.tarefas[id] = tarefa + ("status" to status as String)
                        Resposta(200, tarefaJson(familia.tarefas.getValue(id)))
                    }
                    "DELETE" -> {
                        familia.tarefas.remove(id)
                        Resposta(204)
                    }
                    else -> Resposta(405)
                }
            }
            else -> Resposta(404)
        }
    }

    private fun tarefaJson(tarefa: Map<String, String>) = JsonMin.obj(*tarefa.toList().toTypedArray())
}
