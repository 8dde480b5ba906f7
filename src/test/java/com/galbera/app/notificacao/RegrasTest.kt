/*
 * Plain JVM tests with no Robolectric runner. They cover event parsing and validation, frame type
 * lookup, the 200-entry event memory, ack URL derivation and the backoff curve.
 */
package com.galbera.app.notificacao

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the socket and the reconciliation rest on. */
class RegrasTest {
    /**
     * A shared fragment with type and event_id, spliced into the JSON objects below.
     */
    private val chamado = """"type":"ticket.assigned","event_id":"ev""""

    @Test
    fun eventoDeChamado() {
        // When both spellings are present, snake_case wins, and a ticket_id given as the string
        // "1" is accepted.
        val nomes = EventoDeChamado.deJson("""{$chamado,"eventId":"outro","ticket_id":"1","ticketId":"2"}""")!!
        assertEquals("ev" to 1, nomes.eventId to nomes.ticketId)
        // A null event_id falls back to eventId.
        val camel = EventoDeChamado.deJson("""{"type":"ticket.assigned","event_id":null,"eventId":"ev-c","ticketId":3}""")!!
        assertEquals("ev-c", camel.eventId)
        val padrao = EventoDeChamado.deJson("""{$chamado,"ticket_id":" 042 "}""")!!
        // " 042 " is trimmed and read as 42, and the default title and body are filled in.
        assertEquals(EventoDeChamado("ev", "ticket.assigned", 42, "Chamado #42", "Novo chamado atribuido"), padrao)
        assertEquals(5042, padrao.idDeNotificacao())
        // Rejects non-digits, zero, negatives, values beyond Int and the empty string.
        for (ruim in listOf("12a", "0", "-3", "3000000000", "")) {
            assertNull(ruim, EventoDeChamado.validar("ev", "ticket.assigned", ruim, null, null))
        }
        // The type match is case-sensitive, and a blank event id is rejected.
        assertNull(EventoDeChamado.validar("ev", "Ticket.Assigned", "1", null, null))
        assertNull(EventoDeChamado.validar(" ", "ticket.assigned", "1", null, null))
        assertNull(EventoDeChamado.deJson("{quebrado"))
    }

    @Test
    fun eventoDeRota() {
        val rota = EventoDeRota.deJson(
            """{"type":"route.assigned","event_id":"r","route_plan_id":1,"version":1,"payload":{"routePlanId":9,"version":3}}""",
        )!!
        // The values in payload win over the top-level route_plan_id and version.
        assertEquals(9 to 3, rota.routePlanId to rota.versao)
        assertEquals("Nova rota disponivel", rota.titulo())
        assertEquals("Rota atualizada", EventoDeRota.validar("r", "route.updated", "9", "1")!!.titulo())
        // Version 0 and a negative route plan id are both rejected.
        assertNull(EventoDeRota.validar("r", "route.updated", "9", "0"))
        assertNull(EventoDeRota.validar("r", "route.updated", "-9", "1"))
        assertNull(EventoDeRota.validar("r", "ticket.assigned", "9", "1"))
        // The type check trims surrounding spaces and returns false for null.
        assertTrue(EventoDeRota.ehTipoDeRota(" route.updated "))
        assertFalse(EventoDeRota.ehTipoDeRota(null))
    }

    @Test
    fun tipoDoQuadro() {
        assertNull(Quadro.tipoDoQuadro("{quebrado"))
        // "type" is preferred, and "tipo" is used only when "type" is null.
        assertEquals("type", Quadro.tipoDoQuadro("""{"tipo":"tipo","type":"type"}"""))
        assertEquals("tipo", Quadro.tipoDoQuadro("""{"tipo":"tipo","type":null}"""))
    }

    @Test
    fun memoriaGuardaOs200MaisRecentes() {
        var memoria = emptyList<String>()
        // After 201 entries the oldest is dropped: the list keeps insertion order and ev-2 is
        // first.
        for (i in 1..201) memoria = MemoriaDeEventos.registrar("ev-$i", memoria)
        assertEquals(200, memoria.size)
        assertEquals("ev-2", memoria.first())
        assertFalse(MemoriaDeEventos.jaNotificado("ev-1", memoria))
        assertTrue(MemoriaDeEventos.jaNotificado("ev-201", memoria))
        // Registering an id already present returns the list unchanged.
        assertEquals(memoria, MemoriaDeEventos.registrar("ev-201", memoria))
    }

    @Test
    fun urlDeAck() {
        assertEquals("http://h/api/ack", Reconciliacao.urlDeAck(" http://h/api/pending/?since=1#fim "))
        assertNull(Reconciliacao.urlDeAck("http://h/api/pendentes"))
        assertNull(Reconciliacao.urlDeAck(""))
    }

    @Test
    fun backoffCresceParaNoTetoEEspalhaPouco() {
        // Without jitter the waits are 1000, 2000, 4000, 8000, 16000, 32000, and then 60000 from
        // attempt 7 onward. That plateau makes attempt 10 equal to Int.MAX_VALUE.
        val semJitter = (1..10).map { Backoff.atrasoMs(it, 0.0) }
        assertEquals(semJitter.sorted(), semJitter)
        assertTrue(semJitter[1] > semJitter[0])
        assertEquals(Backoff.atrasoMs(10, 0.0), Backoff.atrasoMs(Int.MAX_VALUE, 0.0))
        assertTrue(Backoff.atrasoMs(Int.MAX_VALUE, 0.0) in 30_000..120_000)
        for (tentativa in listOf(1, 4, 50)) {
            val cheio = Backoff.atrasoMs(tentativa, 0.0)
            // With jitter 0.999, attempt 50 gives 60000 × 0.8002 = 48012 and attempt 1 gives 800,
            // both within half to full of the unjittered wait.
            val espalhado = Backoff.atrasoMs(tentativa, 0.999)
            assertTrue(espalhado in cheio / 2..cheio && espalhado > 0)
        }
    }
}
