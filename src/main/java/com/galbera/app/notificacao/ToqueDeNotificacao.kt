package com.galbera.app.notificacao

import android.content.Context
import android.content.Intent

/**
 * Grava no estado persistido o chamado ou a rota referenciados pelo toque
 * numa notificacao do app.
 *
 * O chamado tem prioridade sobre a rota.
 */
object ToqueDeNotificacao {

    /**
     * Grava o toque de {@code intent} no estado persistido, se houver um.
     *
     * @return true quando referenciava um chamado OU uma rota e foi gravado;
     *         false quando a intent nao traz toque nenhum.
     */
    @JvmStatic
    fun registrar(context: Context, intent: Intent?): Boolean {
        // A null intent or a missing extra yields 0, and only positive ids count as a tap.
        val ticketId = intent?.getIntExtra("glpi_ticket_id", 0) ?: 0
        // An absent event id is stored as an empty string.
        val eventId = intent?.getStringExtra("glpi_event_id").orEmpty()
        // The ticket is checked first, so an intent carrying both ids records only the ticket.
        if (ticketId > 0) {
            EstadoPersistido.de(context).gravarToque(ticketId, eventId)
            return true
        }
        val routePlanId = intent?.getIntExtra("glpi_route_plan_id", 0) ?: 0
        if (routePlanId > 0) {
            EstadoPersistido.de(context).gravarToqueDeRota(routePlanId, eventId)
            return true
        }
        return false
    }
}
