package com.galbera.app.notificacao

/**
 * Duplicidade por `eventId`: a memória impede que o mesmo aviso apareça
 * duas vezes. Lógica pura, sem persistência.
 */
object MemoriaDeEventos {
  private const val TAMANHO_MAXIMO = 200

  fun jaNotificado(
    eventId: String,
    memoria: List<String>,
  ): Boolean = eventId.isNotEmpty() && memoria.contains(eventId)

  fun registrar(
    eventId: String,
    memoria: List<String>,
  ): List<String> {
    if (eventId.isEmpty() || memoria.contains(eventId)) return memoria
    // At 200 entries, one more gives 201, excess 1, so the oldest entry is dropped from the front.
    val ampliada = memoria + eventId
    // Mantém só os mais recentes — a memória não cresce para sempre.
    val excedente = ampliada.size - TAMANHO_MAXIMO
    return if (excedente > 0) ampliada.subList(excedente, ampliada.size) else ampliada
  }
}
