package com.galbera.app.notificacao

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reconciliacao do APP em segundo plano.
 *
 * Busca no backend os eventos pendentes, notifica os que ainda nao foram
 * mostrados e confirma (ACK) os recebidos.
 *
 * Trabalha somente com o estado persistido: URL de reconciliacao, token e
 * deviceId. Fetch com OkHttp direto, sem WebView.
 *
 * A ordem e: NOTIFICA PRIMEIRO, CONFIRMA DEPOIS. O reservarNotificacao do
 * EstadoPersistido evita mostrar de novo um evento ja notificado.
 */
class ReconciliacaoWorker(context: Context, parametros: WorkerParameters) :
    Worker(context, parametros) {

    /**
     * Every early exit returns success or retry, so the real-time restart at the end only runs
     * after a parsed response.
     */
    override fun doWork(): Result {
        val app = applicationContext
        val estado = EstadoPersistido.de(app)
        // Missing state ends the run as success, because retrying could not produce the URL or
        // token.
        if (!estado.prontoParaConectar()) return Result.success()

        val base = estado.reconciliarUrl() ?: return Result.success()
        val token = estado.token() ?: return Result.success()

        // The since_event_id parameter is always appended with "&", so a base without a query
        // string gets "?" first. For example, "r" becomes "r?&since_event_id=42".
        var urlFinal = if ("?" in base) base else "$base?"
        val ultimo = estado.lastEventId()
        if (ultimo != null) {
            urlFinal += "&since_event_id=" + URLEncoder.encode(ultimo, "UTF-8")
        }

        val corpo = try {
            val resp = try {
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build()
                    .newCall(
                        Request.Builder()
                            .url(urlFinal)
                            .addHeader("X-Session-Token", token)
                            .addHeader("X-Device-Id", estado.deviceId())
                            .build(),
                    ).execute()
            } catch (e: Exception) {
                // Falha de rede: o WorkManager tenta de novo.
                return Result.retry()
            }
            resp.use {
                if (it.code == 401 || it.code == 403) {
                    // Sessao recusada: limpa a sessao persistida.
                    estado.limparSessao()
                    // A rejected session is not retried, because the same token would be refused
                    // again.
                    return Result.success()
                }
                // Any other non-2xx status is retried, and so is an exception while reading the
                // body.
                if (!it.isSuccessful) return Result.retry()
                it.body?.string()
            }
        } catch (e: Exception) {
            return Result.retry()
        } ?: return Result.success()

        val events = try {
            JSONObject(corpo).optJSONArray("events") ?: JSONArray()
        } catch (e: Exception) {
            Log.w(TAG, "resposta de reconciliacao ilegivel")
            // An unreadable body counts as success, so WorkManager does not schedule a retry for
            // it.
            return Result.success()
        }

        // Passo 1 - notificar tudo o que esta pendente, ANTES de confirmar.
        val idsEntregues = ArrayList<String>()
        var mostrados = 0
        for (i in 0 until events.length()) {
            // Entries that are not JSON objects, or that fail to parse, are skipped and never
            // acknowledged.
            val bruto = events.optJSONObject(i)?.toString() ?: continue
            if (EventoDeRota.ehTipoDeRota(Quadro.tipoDoQuadro(bruto))) {
                val evento = EventoDeRota.deJson(bruto) ?: continue
                // The id is collected before the reservation check, so events already shown
                // earlier are still acknowledged.
                idsEntregues.add(evento.eventId)
                if (!estado.reservarNotificacao(evento.eventId)) continue
                Canais.notificarRota(app, evento)
                mostrados++
            } else {
                val evento = EventoDeChamado.deJson(bruto) ?: continue
                idsEntregues.add(evento.eventId)
                if (!estado.reservarNotificacao(evento.eventId)) continue
                Canais.notificarChamado(app, evento)
                mostrados++
            }
        }
        if (mostrados > 0) {
            // Sem titulo, conteudo nem id de chamado: so quantidade.
            Log.i(TAG, "reconciliacao notificou $mostrados evento(s)")
        }

        // Passo 2 - confirmar todos os recebidos, inclusive os que ja
        // tinham sido notificados antes.
        confirmar(base, token, estado, idsEntregues)

        // Passo 3 - iniciar de novo a conexao em tempo real.
        NotificacaoSocketService.iniciar(app)

        return Result.success()
    }

    /**
     * The result of the acknowledgement never changes the worker's Result.
     */
    private fun confirmar(base: String, token: String, estado: EstadoPersistido, ids: List<String>) {
        if (ids.isEmpty()) return
        val urlAck = Reconciliacao.urlDeAck(base) ?: run {
            Log.w(TAG, "sem rota de ack derivavel do endereco de reconciliacao: a fila nao vai fechar")
            return
        }
        // No maximo 200 ids por envio; os excedentes ficam para a proxima rodada.
        val lote = if (ids.size > 200) ids.subList(0, 200) else ids
        val corpo = JSONObject().put("eventIds", JSONArray(lote)).toString()

        try {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
                .newCall(
                    Request.Builder()
                        .url(urlAck)
                        .addHeader("X-Session-Token", token)
                        .addHeader("X-Device-Id", estado.deviceId())
                        .post(corpo.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build(),
                ).execute().use {
                    // The session is cleared here, but doWork still restarts the real-time
                    // connection afterwards.
                    if (it.code == 401 || it.code == 403) {
                        estado.limparSessao()
                        return
                    }
                    if (!it.isSuccessful) Log.w(TAG, "ack recusado pelo backend: HTTP ${it.code}")
                    else Log.i(TAG, "reconciliacao confirmou ${lote.size} evento(s)")
                }
        } catch (e: Exception) {
            // Nao e fatal: so registra o tipo da falha.
            Log.w(TAG, "ack nao enviado: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        private const val TAG = "GlpiReconcilia"
    }
}
