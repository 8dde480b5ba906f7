/*
 * Checks EstadoPersistido's rules on fresh state. Reservation refuses empty and repeated ids and
 * advances lastEventId. Ticket and route taps replace each other, and clearing the session leaves
 * it unable to connect.
 */
package com.galbera.app.notificacao

import com.galbera.app.Aparelho
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EstadoPersistidoTest {
    private val estado = EstadoPersistido.de(Aparelho.preparar())

    @Test
    fun reservaRecusaRepeticaoEIdVazio() {
        assertFalse(estado.reservarNotificacao(""))
        assertTrue(estado.reservarNotificacao("ev-1"))
        assertFalse(estado.reservarNotificacao("ev-1"))
        assertEquals("ev-1", estado.lastEventId())
    }

    @Test
    fun toqueDeChamadoEDeRotaSeExcluem() {
        estado.gravarToque(3, "ev-1")
        estado.gravarToqueDeRota(9, "ev-2")
        // The later route tap replaced the earlier ticket tap, so its ticket id reads 0.
        assertEquals(EstadoPersistido.Toque(0, 9, "ev-2"), estado.consumirToque())
        estado.gravarToqueDeRota(9, "ev-2")
        estado.gravarToque(3, "ev-3")
        // A ticket id of 0 does not replace the pending ev-3 tap, so consumirToque still returns
        // ev-3.
        estado.gravarToque(0, "ev-4")
        assertEquals(EstadoPersistido.Toque(3, 0, "ev-3"), estado.consumirToque())
        assertNull(estado.consumirToque())
    }

    @Test
    fun limparSessaoDesligaOCanal() {
        assertTrue(estado.gravarToken("tk"))
        // An empty reconciliation URL does not keep the state from being ready to connect.
        estado.gravarConfiguracao("ws://127.0.0.1:9/ws", "", "dev-1", 5)
        estado.marcarDesejado(true)
        assertTrue(estado.prontoParaConectar())
        estado.limparSessao()
        assertFalse(estado.prontoParaConectar())
        assertNull(estado.token())
    }
}
