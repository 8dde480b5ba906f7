/*
 * Stand-in for the notification backend, on 127.0.0.1 at a random port (okhttp's mockwebserver).
 * It works from a JSON file: {"token": "...", "socket": [events pushed live], "pendentes": [events
 * missed while offline]}.
 *  - WebSocket: upgrades only with the right X-Session-Token (else HTTP 401); after the client's
 *    hello it pushes the socket events not yet acked, in order; {"type":"ack","event_id":...} marks
 *    one acked.
 *  - GET .../pending: {"events": [...]}, the unacked pendentes after since_event_id when that id is
 *    among them, or all of them.
 *  - POST .../ack with {"eventIds": [...]}: marks those acked.
 * registro keeps every request and every frame received, in order.
 */
package com.galbera.app.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class BackendFalso(arquivo: File) : Dispatcher() {
    private val dados = JSONObject(arquivo.readText())
    val token: String = dados.getString("token")
    val socket = objetos(dados.getJSONArray("socket"))
    private val pendentes = objetos(dados.getJSONArray("pendentes"))
    val confirmados: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val registro = CopyOnWriteArrayList<String>()
    val servidor = MockWebServer()

    init {
        servidor.dispatcher = this
        servidor.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(esquema: String, caminho: String) = "$esquema://127.0.0.1:${servidor.port}$caminho"

    override fun dispatch(request: RecordedRequest): MockResponse {
        val corpo = request.body.readUtf8()
        registro.add("${request.method} ${request.path} $corpo".trimEnd())
        if (request.getHeader("X-Session-Token") != token) return MockResponse().setResponseCode(401)
        val caminho = request.requestUrl!!.encodedPath
        return when {
            request.getHeader("Upgrade").equals("websocket", ignoreCase = true) ->
                MockResponse().withWebSocketUpgrade(Ouvinte())
            request.method == "GET" && caminho.endsWith("/pending") -> {
                val abertos = pendentes.filter { it.optString("event_id") !in confirmados }
                val desde = abertos.indexOfFirst { it.optString("event_id") == request.requestUrl!!.queryParameter("since_event_id") }
                MockResponse().setBody(JSONObject().put("events", JSONArray(abertos.drop(desde + 1))).toString())
            }
            request.method == "POST" && caminho.endsWith("/ack") -> {
                val ids = JSONObject(corpo).getJSONArray("eventIds")
                for (i in 0 until ids.length()) confirmados.add(ids.getString(i))
                MockResponse().setBody("{}")
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private inner class Ouvinte : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            registro.add("frame $text")
            val quadro = JSONObject(text)
            when (quadro.optString("type")) {
                "hello" -> socket.filter { it.optString("event_id") !in confirmados }.forEach { webSocket.send(it.toString()) }
                "ack" -> confirmados.add(quadro.getString("event_id"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun objetos(lista: JSONArray) = (0 until lista.length()).map { lista.getJSONObject(it) }
}
