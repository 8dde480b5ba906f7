package com.galbera.app.notificacao

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

object Reconciliacao {
    private const val TAG = "GlpiReconcilia"
    /**
     * With KEEP, calling agendar again neither duplicates the job nor restarts its period.
     */
    private const val UNIQUE_NAME = "glpi-reconciliacao-de-chamados"

    /**
     * Agenda a reconciliação periódica (15 min, com rede disponível).
     * KEEP preserva um agendamento existente.
     */
    @JvmStatic
    fun agendar(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequest.Builder(
            ReconciliacaoWorker::class.java,
            15,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .build()
        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        } catch (e: Exception) {
            Log.w(TAG, "agendamento recusado: ${e.javaClass.simpleName}")
        }
    }

    /** Remove o agendamento único. */
    @JvmStatic
    fun cancelar(context: Context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        } catch (_: Exception) {}
    }

    /**
     * Deriva a URL de ACK a partir da URL de reconciliação conhecida pelo chamador.
     * A consulta e o fragmento são descartados antes de aceitar `/pending`.
     */
    @JvmStatic
    fun urlDeAck(reconciliarUrl: String?): String? {
        val base = reconciliarUrl?.trim().orEmpty()
        // Null or blank input yields null.
        if (base.isEmpty()) return null
        val semConsulta = base.substringBefore('?').substringBefore('#').trimEnd('/')
        // Any URL not ending in /pending yields null.
        if (!semConsulta.endsWith("/pending")) return null
        return semConsulta.removeSuffix("/pending") + "/ack"
    }
}
