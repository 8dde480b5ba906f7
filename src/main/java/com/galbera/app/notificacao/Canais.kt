package com.galbera.app.notificacao

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.galbera.app.MainActivity
import com.galbera.app.R

import kotlin.jvm.JvmStatic

/**
 * Canais e avisos do monitoramento: o aviso fixo do servico em foreground e os avisos de
 * chamado e de rota, cujo toque abre a MainActivity com os extras que ToqueDeNotificacao le.
 */
object Canais {
    private const val CANAL_SERVICO = "glpi-monitoramento"
    private const val CANAL_CHAMADOS = "glpi-chamados"
    private const val CANAL_ROTAS = "glpi-rotas"

    /** Cria os canais; recriar um canal existente nao muda nada, entao pode ser chamado sempre. */
    @JvmStatic
    fun garantir(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CANAL_SERVICO, "Monitoramento", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CANAL_CHAMADOS, "Chamados", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CANAL_ROTAS, "Rotas", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    /** Aviso fixo enquanto o servico esta em foreground. */
    @JvmStatic
    fun notificacaoDoServico(context: Context): Notification =
        NotificationCompat.Builder(context, CANAL_SERVICO)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Monitoramento de chamados ativo")
            .setOngoing(true)
            .build()

    @JvmStatic
    fun notificarChamado(context: Context, evento: EventoDeChamado) {
        val toque = Intent(context, MainActivity::class.java).putExtra("glpi_ticket_id", evento.ticketId)
        publicar(context, CANAL_CHAMADOS, evento.idDeNotificacao(), evento.titulo, evento.corpo, toque, evento.eventId)
    }

    @JvmStatic
    fun notificarRota(context: Context, evento: EventoDeRota) {
        val toque = Intent(context, MainActivity::class.java).putExtra("glpi_route_plan_id", evento.routePlanId)
        publicar(context, CANAL_ROTAS, evento.idDeNotificacao(), evento.titulo(), evento.corpo(), toque, evento.eventId)
    }

    private fun publicar(
        context: Context,
        canal: String,
        id: Int,
        titulo: String,
        corpo: String,
        toque: Intent,
        eventId: String,
    ) {
        toque.putExtra("glpi_event_id", eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notice id is the request code, so each notice keeps its own extras; UPDATE_CURRENT
        // refreshes them when the same notice is posted again.
        val aoTocar = PendingIntent.getActivity(
            context,
            id,
            toque,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val aviso = NotificationCompat.Builder(context, canal)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(aoTocar)
            .build()
        NotificationManagerCompat.from(context).notify(id, aviso)
    }
}
