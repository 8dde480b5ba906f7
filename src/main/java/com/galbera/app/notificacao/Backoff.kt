package com.galbera.app.notificacao

import kotlin.jvm.JvmStatic

/** Espera antes de cada nova tentativa de conexao do socket. */
object Backoff {
    private const val BASE_MS = 1_000L
    private const val TETO_MS = 60_000L
    /** Fraction of the delay that the jitter may take off, so retries of many devices spread. */
    private const val ESPALHAMENTO = 0.2

    /**
     * Tentativa 1 espera cerca de 1 s, e cada tentativa seguinte dobra a espera ate 1 min.
     * jitter, em [0, 1), tira ate 20 % da espera: o resultado fica entre 80 % e 100 %.
     */
    @JvmStatic
    fun atrasoMs(tentativa: Int, jitter: Double): Long {
        // The exponent is clamped, so a huge attempt count cannot overflow the shift.
        val expoente = (tentativa - 1).coerceIn(0, 16)
        val cheio = minOf(TETO_MS, BASE_MS shl expoente)
        return (cheio * (1.0 - ESPALHAMENTO * jitter.coerceIn(0.0, 1.0))).toLong()
    }
}
