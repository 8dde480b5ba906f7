/*
 * Runs the reconciliation job through WorkManager's test driver against a MockWebServer, and
 * checks the outcome for each kind of server answer. Pending events are notified and acknowledged,
 * and the socket is restarted. A 401 clears the session, while a 500 or an unreachable server
 * leads to a retry. An unreadable body ends the job with no ack. The reconciliar helper starts
 * monitoring with the URL under test, discards the start intent, and returns the job's
 * runAttemptCount.
 */
package com.galbera.app

import android.app.NotificationManager
import com.galbera.app.notificacao.EstadoPersistido
import java.net.InetAddress
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: the periodic reconciliation that iniciar schedules, run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class ReconciliacaoTest {
    private val app = Aparelho.preparar()
    /**
     * Port 0 lets the system pick a free port on loopback.
     */
    private val servidor = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun encerrar() = servidor.shutdown()

    /** Starts the monitoring, then WorkManager runs the scheduled job once. */
    private fun reconciliar(reconciliarUrl: String = servidor.url("/api/notificacoes/pending").toString()): Int {
        Aparelho.chamar { Aparelho.modulo(app).iniciar(Aparelho.configuracao(reconciliarUrl = reconciliarUrl), it) }
        // Drops iniciar's INICIAR, so a later acaoDoServico sees only the intent sent by the job.
        shadowOf(app).clearStartedServices()
        return Aparelho.reconciliar(app)
    }

    @Test
    fun notificaOsPendentesConfirmaTodosEReabreOSocket() {
        // Reserving ev-1 makes it the lastEventId, so the fetch sends since_event_id=ev-1 and ev-1
        // counts as already notified.
        EstadoPersistido.de(app).reservarNotificacao("ev-1")
        // The events are a new ticket (ev-5), an already notified ticket (ev-1), a route (ev-6)
        // and a ticket without ticket_id (ev-7).
        val eventos = """[
            {"type":"ticket.assigned","event_id":"ev-5","ticket_id":5,"title":"Novo"},
            {"type":"ticket.assigned","event_id":"ev-1","ticket_id":1},
            {"type":"route.updated","event_id":"ev-6","route_plan_id":7,"version":2},
            {"type":"ticket.assigned","event_id":"ev-7"}]"""
        servidor.enqueue(MockResponse().setBody("""{"events":$eventos}"""))
        // The empty 200 answers the ack POST.
        servidor.enqueue(MockResponse())

        // 0 means the job finished on its first attempt without asking for a retry.
        assertEquals(0, reconciliar())
        val busca = servidor.takeRequest(5, SECONDS)!!
        assertEquals("ev-1", busca.requestUrl!!.queryParameter("since_event_id"))
        assertEquals(listOf("tk", "dev-1"), listOf("X-Session-Token", "X-Device-Id").map(busca::getHeader))
        val avisos = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.id }
        // Only ticket 5 (5005) and route 7 (4202) produce notices: ev-1 stays silent and ev-7 is
        // invalid.
        assertEquals(listOf(4202, 5005), avisos.sorted())
        val ack = servidor.takeRequest(5, SECONDS)!!
        assertEquals("POST /api/notificacoes/ack", "${ack.method} ${ack.path}")
        // The ack lists every valid event in received order, including the already notified ev-1,
        // and leaves out ev-7.
        assertEquals("""["ev-5","ev-1","ev-6"]""", JSONObject(ack.body.readUtf8()).getJSONArray("eventIds").toString())
        assertEquals("INICIAR", Aparelho.acaoDoServico(app))
    }

    @Test
    fun sessaoRecusadaLimpaESemRetentar() {
        servidor.enqueue(MockResponse().setResponseCode(401))
        assertEquals(0, reconciliar())
        assertFalse(EstadoPersistido.de(app).prontoParaConectar())
    }

    @Test
    fun erroDoServidorOuSemConexaoTentaDeNovo() {
        servidor.enqueue(MockResponse().setResponseCode(500))
        assertEquals(1, reconciliar())
        // The server is started and shut down at once, so its port refuses connections.
        val fechado = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0); shutdown() }
        // Calling iniciar again keeps the same unique job, so its attempt count goes on from 1 to
        // 2.
        assertEquals(2, reconciliar(fechado.url("/api/pending").toString()))
    }

    @Test
    fun respostaIlegivelEncerraSemAck() {
        servidor.enqueue(MockResponse().setBody("<html>"))
        assertEquals(0, reconciliar())
        // The only request was the fetch; no ack was sent.
        assertEquals(1, servidor.requestCount)
    }
}
