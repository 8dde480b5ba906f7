package com.galbera.app.notificacao

import org.json.JSONObject

/**
 * Evento de rota vindo do socket. Só serve de convite para abrir o app:
 * os dados da rota não são carregados aqui.
 */
data class EventoDeRota(
  val eventId: String,
  val tipo: String,
  val routePlanId: Int,
  val versao: Int,
) {
  /**
   * Any other type gets the "new route" title, so this relies on the type having been validated
   * first.
   */
  fun titulo(): String = if (tipo == "route.updated") "Rota atualizada" else "Nova rota disponivel"

  fun corpo(): String = "Abra o app para ver seus atendimentos."

  /** id fixo: um aviso de rota novo substitui o anterior. */
  fun idDeNotificacao(): Int = 4202

  companion object {
    // Só estes tipos viram notificação neste núcleo nativo.
    private val TIPOS_ACIONAVEIS = setOf("route.assigned", "route.updated")

    /**
     * Null or blank input trims to empty, which is never in the set, so it is rejected;
     * surrounding spaces are ignored.
     */
    fun ehTipoDeRota(tipo: String?) = TIPOS_ACIONAVEIS.contains(tipo?.trim().orEmpty())

    /**
     * Valida o evento: campo obrigatório ausente impede a notificação.
     * Exige eventId não vazio, tipo acionável, e routePlanId e versão
     * presentes, numéricos e positivos.
     */
    fun validar(
      eventId: String?,
      tipo: String?,
      routePlanIdBruto: String?,
      versaoBruta: String?,
    ): EventoDeRota? {
      val evento = eventId?.trim().orEmpty()
      if (evento.isEmpty()) return null

      val tipoLimpo = tipo?.trim().orEmpty()
      if (tipoLimpo !in TIPOS_ACIONAVEIS) return null

      val routePlanIdTexto = routePlanIdBruto?.trim().orEmpty()
      // toIntOrNull rejects "7.0" and values beyond Int, such as "3000000000", so these fail like
      // missing fields.
      val routePlanId = routePlanIdTexto.toIntOrNull()
      if (routePlanId == null || routePlanId <= 0) return null

      val versaoTexto = versaoBruta?.trim().orEmpty()
      val versao = versaoTexto.toIntOrNull()
      if (versao == null || versao <= 0) return null

      return EventoDeRota(
        eventId = evento,
        tipo = tipoLimpo,
        routePlanId = routePlanId,
        versao = versao,
      )
    }

    fun deJson(texto: String?): EventoDeRota? {
      val json: JSONObject = Quadro.objeto(texto) ?: return null
      val payload = json.optJSONObject("payload")

      // O payload tem prioridade; a raiz do quadro é o recurso.
      val routePlanIdBruto = payload?.let {
        Quadro.textoOuNulo(it, "routePlanId", "route_plan_id")
      } ?: Quadro.textoOuNulo(json, "route_plan_id", "routePlanId")

      val versaoBruta = payload?.let {
        Quadro.textoOuNulo(it, "version", "versao")
      } ?: Quadro.textoOuNulo(json, "version", "versao")

      return validar(
        eventId = Quadro.textoOuNulo(json, "event_id", "eventId"),
        tipo = Quadro.textoOuNulo(json, "type", "tipo"),
        routePlanIdBruto = routePlanIdBruto,
        versaoBruta = versaoBruta,
      )
    }
  }
}
