/*
 * Posts a ticket or route notice through Canais, replays its tap into MainActivity, and checks
 * that consumirToque returns the notice's ids once. tocar takes the intent saved in the notice's
 * PendingIntent, checks that it targets MainActivity, and delivers it to a fresh activity as a new
 * intent.
 */
package com.galbera.app

import android.app.NotificationManager
import com.facebook.react.bridge.ReadableMap
import com.galbera.app.notificacao.Canais
import com.galbera.app.notificacao.EventoDeChamado
import com.galbera.app.notificacao.EventoDeRota
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4: a tapped notice reaches MainActivity, which records it for consumirToque. */
@RunWith(RobolectricTestRunner::class)
class ToqueTest {
    private val app = Aparelho.preparar()
    private val modulo = Aparelho.modulo(app)

    private fun tocar(idDoAviso: Int) {
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(idDoAviso)
        val toque = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, toque.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java).newIntent(toque)
    }

    @Test
    fun toqueNumChamadoChegaUmaVezAoJs() {
        Canais.notificarChamado(app, EventoDeChamado("ev-1", "ticket.assigned", 42, "T", "C"))
        // 5042 is the id of ticket 42's notice, as RegrasTest checks through idDeNotificacao.
        tocar(5042)
        val toque = Aparelho.chamar(modulo::consumirToque) as ReadableMap
        // JS numbers: React Native's maps keep ints as doubles.
        assertEquals(mapOf("ticketId" to 42.0, "routePlanId" to 0.0, "eventId" to "ev-1"), toque.toHashMap())
        // The tap is cleared once read, so a second call resolves null.
        assertNull(Aparelho.chamar(modulo::consumirToque))
    }

    @Test
    fun toqueNumaRota() {
        Canais.notificarRota(app, EventoDeRota("ev-2", "route.updated", 7, 3))
        tocar(4202)
        val toque = Aparelho.chamar(modulo::consumirToque) as ReadableMap
        // A route tap reports ticketId 0, just as a ticket tap reports routePlanId 0.
        assertEquals(mapOf("ticketId" to 0.0, "routePlanId" to 7.0, "eventId" to "ev-2"), toque.toHashMap())
    }
}
