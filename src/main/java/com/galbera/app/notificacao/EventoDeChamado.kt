package com.galbera.app.notificacao

import org.json.JSONObject

/**
 * Evento de chamado validado, ja no formato em que aparece na barra.
 *
 * ticket_id e obrigatorio e deve ser inteiro positivo.
 */
data class EventoDeChamado(
    val eventId: String,
    val tipo: String,
    val ticketId: Int,
    val titulo: String,
    val corpo: String
) {
    /** Identificador estavel por chamado. */
    fun idDeNotificacao(): Int = ticketId + 5000

    companion object {
        /** Tipos que viram notificacao. */
        private val TIPOS_ACIONAVEIS = setOf("ticket.assigned")

        /**
         * Valida os campos recebidos. Devolve null quando faltam os campos minimos ou o tipo
         * nao e aceito.
         */
        fun validar(
            eventId: String?,
            tipo: String?,
            ticketIdBruto: String?,
            titulo: String?,
            corpo: String?
        ): EventoDeChamado? {
            val evento = eventId?.trim().orEmpty()
            if (evento.isEmpty()) return null

            val tipoLimpo = tipo?.trim().orEmpty()
            // The type is matched exactly after trimming, so case differences are rejected.
            if (!TIPOS_ACIONAVEIS.contains(tipoLimpo)) return null

            val ticketTexto = ticketIdBruto?.trim().orEmpty()
            if (ticketTexto.isEmpty()) return null
            // This rejects text that is not a number and values outside Int range, e.g. "12a" or
            // "3000000000".
            val ticket = ticketTexto.toIntOrNull() ?: return null
            if (ticket <= 0) return null

            // The default title uses the parsed number, so " 042 " gives "Chamado #42".
            val tit = titulo?.trim()?.takeIf { it.isNotEmpty() } ?: ("Chamado #$ticket")
            val desc = corpo?.trim()?.takeIf { it.isNotEmpty() } ?: "Novo chamado atribuido"

            return EventoDeChamado(evento, tipoLimpo, ticket, tit, desc)
        }

        /**
         * Le o JSON do evento. Aceita os nomes em snake_case (event_id, ticket_id...) e
         * tambem em camelCase.
         */
        fun deJson(texto: String?): EventoDeChamado? {
            if (texto.isNullOrBlank()) return null
            val raiz = try {
                JSONObject(texto)
            } catch (e: Exception) {
                // Malformed JSON returns null instead of throwing.
                return null
            }

            fun campo(vararg nomes: String): String? {
                for (nome in nomes) {
                    // The snake_case name is tried first. camelCase is used only when it is
                    // missing, JSON null, empty or the text "null".
                    if (!raiz.has(nome) || raiz.isNull(nome)) continue
                    val valor = raiz.optString(nome, "")
                    if (valor.isNotEmpty() && valor != "null") return valor
                }
                return null
            }

            return validar(
                eventId = campo("event_id", "eventId"),
                tipo = campo("type", "tipo"),
                ticketIdBruto = campo("ticket_id", "ticketId"),
                titulo = campo("title", "titulo"),
                corpo = campo("body", "corpo")
            )
        }
    }
}
