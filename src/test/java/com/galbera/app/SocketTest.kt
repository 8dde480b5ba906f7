/*
 * Drives NotificacaoSocketService against MockWebServer's WebSocket upgrade. aceitar queues one
 * upgrade whose listener keeps the server side of the socket and records each text frame the app
 * sends. subirServico calls iniciar and builds the service from the intent it sent. The tests
 * cover the handshake headers and hello, notices and acks per event, and session teardown on a
 * 4401 close or a handshake 401. They also cover reconnecting after backoff on the "glpi-socket"
 * looper, and show that a late close of a replaced socket schedules nothing. Each aceitar serves
 * one connection, so tests that expect a second connection queue two.
 */
package com.galbera.app

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import com.galbera.app.notificacao.EstadoPersistido
import com.galbera.app.notificacao.NotificacaoSocketService
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Job 5: the foreground service against a WebSocket backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SocketTest {
    private val app = Aparelho.preparar()
    private val servidor = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Frames sent by the app, in arrival order; proximo reads them.
     */
    private val recebidos = LinkedBlockingQueue<String>()
    /**
     * The server side of each opened socket, which the tests use to push events or close the
     * connection.
     */
    private val lados = LinkedBlockingQueue<WebSocket>()
    /**
     * Set in subirServico; encerrar destroys it, so every test must call subirServico.
     */
    private lateinit var servico: ServiceController<NotificacaoSocketService>

    @After
    fun encerrar() {
        servico.destroy()
        servidor.shutdown()
    }

    private fun aceitar() = servidor.enqueue(
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { lados.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { recebidos.add(text) }
            // Answers the app's close with a normal close so the socket finishes its shutdown.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }),
    )

    /** JS starts the monitoring; Android then starts the service from the intent that iniciar sent. */
    private fun subirServico() {
        val wsUrl = servidor.url("/ws").toString().replaceFirst("http", "ws")
        Aparelho.chamar { Aparelho.modulo(app).iniciar(Aparelho.configuracao(wsUrl = wsUrl), it) }
        val intent = shadowOf(app).nextStartedService
        servico = Robolectric.buildService(NotificacaoSocketService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * poll returns null after 5 s, and !! turns that into a test failure.
     */
    private fun proximo() = JSONObject(recebidos.poll(5, SECONDS)!!)

    /**
     * Polls a condition set on another thread every 10 ms and fails with "timed out" after 5 s.
     */
    private fun esperar(condicao: () -> Boolean) {
        val limite = System.nanoTime() + SECONDS.toNanos(5)
        while (!condicao()) {
            check(System.nanoTime() < limite) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The service's handler thread, where delayed reconnections wait on Robolectric's clock. */
    private fun linha() = shadowOf(ShadowLooper.getAllLoopers().single { it.thread.name == "glpi-socket" })

    /**
     * Returns null when no notice with that id is posted.
     */
    private fun titulo(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun eventosViramAvisosSemRepetirECadaUmGanhaAck() {
        // The stored lastEventId must reappear as last_event_id in the hello.
        EstadoPersistido.de(app).gravarLastEventId("ev-0")
        aceitar()
        subirServico()
        // The first request is the WebSocket upgrade, which carries the session headers.
        val pedido = servidor.takeRequest(5, SECONDS)!!
        assertEquals("tk", pedido.getHeader("X-Session-Token"))
        assertEquals("dev-1", pedido.getHeader("X-Device-Id"))
        val hello = proximo()
        val campos = listOf("type", "device_id", "platform", "last_event_id")
        assertEquals(listOf("hello", "dev-1", "android", "ev-0"), campos.map(hello::getString))

        val lado = lados.take()
        // The five frames are a valid ticket, a ready frame, a ticket without ticket_id, a route
        // whose ids sit in payload, and a repeat of ev-1.
        lado.send("""{"type":"ticket.assigned","event_id":"ev-1","ticket_id":42,"title":"Primeiro"}""")
        lado.send("""{"type":"ready"}""")
        lado.send("""{"type":"ticket.assigned","event_id":"ev-9","title":"sem chamado"}""")
        lado.send("""{"type":"route.assigned","event_id":"ev-2","payload":{"routePlanId":7,"version":1}}""")
        lado.send("""{"type":"ticket.assigned","event_id":"ev-1","ticket_id":42,"title":"Repetido"}""")
        // Acks arrive in order: ready and the event without ticket_id would sit between them.
        assertEquals(listOf("ack" to "ev-1", "ack" to "ev-2", "ack" to "ev-1"), List(3) { proximo().let { it.getString("type") to it.getString("event_id") } })
        // The title stays "Primeiro", so the repeated ev-1 was acknowledged but not posted again.
        assertEquals("Primeiro", titulo(5042))
        assertEquals("Nova rota disponivel", titulo(4202))
    }

    @Test
    fun fechamento4401ApagaASessaoEParaOServico() {
        aceitar()
        subirServico()
        proximo()
        // The server closes with code 4401, which must clear the token and make the service stop
        // itself.
        lados.take().close(4401, "sessao expirada")
        esperar { shadowOf(servico.get()).isStoppedBySelf }
        assertNull(EstadoPersistido.de(app).token())
    }

    @Test
    fun http401NoHandshakeApagaASessaoEParaOServico() {
        // The handshake is refused with 401 instead of an upgrade, so aceitar is not needed.
        servidor.enqueue(MockResponse().setResponseCode(401))
        subirServico()
        esperar { shadowOf(servico.get()).isStoppedBySelf }
        assertNull(EstadoPersistido.de(app).token())
    }

    @Test
    fun fechamentoComumReconectaDepoisDoBackoff() {
        aceitar()
        // Two upgrades are queued: one for the first connection and one for the reconnection.
        aceitar()
        subirServico()
        proximo()
        lados.take().close(1000, "ate logo")
        val linha = linha()
        // A delayed task on the looper means a reconnection is pending; the request count of 1
        // shows it did not reconnect at once.
        esperar { linha.nextScheduledTaskTime > Duration.ZERO }
        assertEquals(1, servidor.requestCount)
        // The first retry waits at most one second.
        linha.idleFor(Duration.ofSeconds(1))
        assertEquals("hello", proximo().getString("type"))
        assertEquals(2, servidor.requestCount)
    }

    @Test
    fun fechamentoAtrasadoDoSocketSubstituidoNaoDerrubaONovo() {
        aceitar()
        aceitar()
        subirServico()
        proximo()
        // The network drops and returns: the service closes the first socket and opens a second.
        val rede = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = rede.activeNetwork!!
        // Each registered callback sees the network lost and then available again, as a real drop
        // would report it.
        shadowOf(rede).networkCallbacks.forEach { it.onLost(wifi); it.onAvailable(wifi) }
        assertEquals("hello", proximo().getString("type"))
        // The first socket's close arrives meanwhile; it schedules no reconnection of the second.
        Thread.sleep(500)
        // Duration.ZERO means no delayed task is pending on the service's looper.
        assertEquals(Duration.ZERO, linha().nextScheduledTaskTime)
    }
}
