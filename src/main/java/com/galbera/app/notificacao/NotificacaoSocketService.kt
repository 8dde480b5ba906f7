package com.galbera.app.notificacao

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic
import kotlin.random.Random

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Serviço em foreground que MANTÉM o socket persistente com o backend e, ao recebido de
 * cada evento, publica a notificação via {@link Canais}.
 *
 * Ciclo de vida:
 * - sobe por {@link #iniciar}; o START_STICKY e o foreground mantêm o processo vivo;
 * - sem sessão persistida, para logo (não conecta sem credencial);
 * - ao voltar a rede, o callback de rede tenta reconectar;
 * - em perda de sessão remota (close 4401 ou HTTP 401/403) apaga a sessão local e para;
 *   após novo login o serviço precisa ser iniciado novamente.
 *
 * Token e URL remota seguem a sessão persistida em {@link EstadoPersistido}.
 */
class NotificacaoSocketService : Service() {

    /**
     * Assigned in onCreate, so every later callback can read it.
     */
    private lateinit var estado: EstadoPersistido

    /** Opened on the handler thread and closed on the main thread too. */
    @Volatile private var socket: WebSocket? = null
    /** The listener of the socket opened last: callbacks of a socket replaced or closed here are ignored. */
    @Volatile private var ouvinteAtual: Ouvinte? = null
    private var http: OkHttpClient? = null
    private var mao: Handler? = null
    private var linha: HandlerThread? = null

    @Volatile private var tentativa: Int = 0
    @Volatile private var credencialMorta: Boolean = false
    @Volatile private var conectado: Boolean = false
    /**
     * onClosing and then onClosed both request a reconnection for the same close, on OkHttp's
     * reader and writer threads; this flag, checked and set in agendarReconexao under the service's
     * lock, lets only one delayed attempt be posted.
     */
    @Volatile private var agendada: Boolean = false
    private var callbackDeRede: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        estado = EstadoPersistido.de(this)
        // Garante os canais mesmo se o serviço for iniciado diretamente.
        Canais.garantir(this)

        // Connections from the start command, delayed reconnections and reconnections after the
        // network returns run on this single thread, one after another, away from the main thread.
        val thread = HandlerThread("glpi-socket").also { it.start() }
        linha = thread
        mao = Handler(thread.looper)
        registrarCallbackDeRede()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Prioridade: a notificação do serviço precisa estar no ar logo.
        promoverAForeground()

        if (intent?.action == ACAO_PARAR) {
            estado.limparSessao()
            fecharSocket(1000, "logout")
            pararDeVez()
            return START_NOT_STICKY
        }

        // Sem sessão persistida não há como autenticar o handshake. Para de vez.
        if (!estado.prontoParaConectar()) {
            Log.i(TAG, "sem sessao persistida: servico nao sobe")
            pararDeVez()
            return START_NOT_STICKY
        }

        // A new start command lets a session saved after a fresh login connect again.
        credencialMorta = false

        // Daqui em diante o serviço opera. Só RECONECTAR zera o backoff; a conexão
        // só é reaberta se não houver socket conectado.
        if (intent?.action == ACAO_RECONECTAR) tentativa = 0
        mao?.post { conectarAgora() }
        return START_STICKY
    }

    override fun onDestroy() {
        desregistrarCallbackDeRede()
        fecharSocket(1000, "servico encerrado")
        // Lets OkHttp's dispatcher threads finish instead of outliving the service.
        try { http?.dispatcher?.executorService?.shutdown() } catch (_: Exception) {}
        linha?.quitSafely()
        linha = null
        mao = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- foreground -----------------------------------------------------------------

    private fun promoverAForeground() {
        val aviso = Canais.notificacaoDoServico(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 a foreground type is required; 4201 is the notification id
                // reused by every promotion.
                startForeground(4201, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(4201, aviso)
            }
        } catch (e: Exception) {
            // Em Android 14+ a promoção pode ser recusada fora de uma ação elegível.
            Log.w(TAG, "promocao a foreground recusada: ${e.javaClass.simpleName}")
        }
    }

    private fun pararDeVez() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // REMOVE also dismisses the service notification.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION") stopForeground(true)
            }
        } catch (_: Exception) {}
        stopSelf()
    }

    // --- socket ---------------------------------------------------------------------

    private fun cliente(): OkHttpClient {
        // Built once and reused by every reconnection; the 30 s ping detects a connection that
        // died silently.
        return http ?: OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS) // keepalive mitiga queda silenciosa do socket
            .retryOnConnectionFailure(true)
            .build()
            .also { http = it }
    }

    private fun conectarAgora() {
        // conectado turns true only in onOpen.
        if (conectado || credencialMorta) return
        // A missing URL or token returns without scheduling a retry.
        val url = estado.wsUrl() ?: return
        val token = estado.token() ?: return
        // Encerra um eventual socket antigo antes de reabrir.
        fecharSocket(1000, "reabrindo")

        val req = Request.Builder()
            .url(url)
            .addHeader("X-Session-Token", token)
            .addHeader("X-Device-Id", estado.deviceId())
            .build()
        // Set before connecting, as the handshake may complete before newWebSocket returns.
        socket = cliente().newWebSocket(req, Ouvinte().also { ouvinteAtual = it })
    }

    private fun fecharSocket(code: Int, reason: String) {
        // The field is cleared before close so the reference is dropped even if close throws.
        val s = socket
        socket = null
        ouvinteAtual = null
        conectado = false
        if (s != null) {
            try { s.close(code, reason) } catch (_: Exception) {}
        }
    }

    private fun credencialRecusada() {
        // Set before the session is cleared so that pending reconnection paths return early.
        credencialMorta = true
        Log.w(TAG, "credencial recusada pelo backend: servico para e aguarda novo login")
        estado.limparSessao()
        pararDeVez()
    }

    @Synchronized
    private fun agendarReconexao() {
        if (credencialMorta) return
        if (agendada) return
        // The session may have been cleared, for example by PARAR, so the service stops instead of
        // retrying.
        if (!estado.prontoParaConectar()) {
            pararDeVez()
            return
        }
        agendada = true
        // The first retry uses attempt 1; Random.nextDouble() supplies jitter in [0, 1).
        tentativa += 1
        val atraso = Backoff.atrasoMs(tentativa, Random.nextDouble())
        mao?.postDelayed({
            agendada = false
            conectarAgora()
        }, atraso)
    }

    private fun registrarCallbackDeRede() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The network coming back resets the backoff and connects at once, on the handler
                // thread.
                tentativa = 0
                mao?.post {
                    if (!conectado && !credencialMorta) conectarAgora()
                }
            }

            override fun onLost(network: Network) {
                // The socket is not closed here, but the flag lets the next onAvailable reconnect.
                conectado = false
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Follows only the default network; before Android N any network with INTERNET is
                // tracked.
                manager.registerDefaultNetworkCallback(callback)
            } else {
                manager.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    callback,
                )
            }
            // Stored only after registration succeeds, so unregistering never touches a callback
            // that was not registered.
            callbackDeRede = callback
        } catch (e: Exception) {
            Log.w(TAG, "callback de rede indisponivel: ${e.javaClass.simpleName}")
        }
    }

    private fun desregistrarCallbackDeRede() {
        val callback = callbackDeRede ?: return
        // Cleared first, so a second call does nothing.
        callbackDeRede = null
        try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {}
    }

    private inner class Ouvinte : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (this !== ouvinteAtual) return
            conectado = true
            tentativa = 0
            // A delayed attempt that is still pending finds conectado true and returns.
            agendada = false
            // Envia o último cursor conhecido para que o backend possa retomar dali.
            val hello = JSONObject().apply {
                put("type", "hello")
                put("device_id", estado.deviceId())
                put("platform", "android")
                // Omitted when no cursor is persisted.
                estado.lastEventId()?.let { put("last_event_id", it) }
            }
            try { webSocket.send(hello.toString()) } catch (_: Exception) {}
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val tipo = Quadro.tipoDoQuadro(text)
            // "ready" carries no event and gets no ack.
            if (tipo == "ready") return

            val eventId: String? = if (EventoDeRota.ehTipoDeRota(tipo)) {
                tratarRota(text)
            } else {
                tratarChamado(text)
            }

            // ACK explícito do evento recebido.
            if (eventId != null) {
                val ack = JSONObject().apply {
                    put("type", "ack")
                    put("event_id", eventId)
                }
                try { webSocket.send(ack.toString()) } catch (_: Exception) {}
            }
        }

        private fun tratarChamado(text: String): String? {
            val ev = EventoDeChamado.deJson(text) ?: return null
            // Anti-duplicidade: catch-up/reconexão podem reentregar o mesmo evento.
            if (estado.reservarNotificacao(ev.eventId)) {
                Canais.notificarChamado(this@NotificacaoSocketService, ev)
            }
            return ev.eventId
        }

        private fun tratarRota(text: String): String? {
            val ev = EventoDeRota.deJson(text) ?: return null
            if (estado.reservarNotificacao(ev.eventId)) {
                Canais.notificarRota(this@NotificacaoSocketService, ev)
            }
            return ev.eventId
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // A socket already replaced or closed here is ignored.
            if (this !== ouvinteAtual) return
            // Apenas o código 4401 encerra a sessão; demais fechamentos reagendam.
            conectado = false
            // 4401 means the backend rejected the session.
            if (code == 4401) {
                credencialRecusada()
                return
            }
            // Answers the close so the handshake completes; the onClosed that follows finds
            // agendada already set.
            try { webSocket.close(1000, null) } catch (_: Exception) {}
            agendarReconexao()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (this !== ouvinteAtual) return
            conectado = false
            if (code == 4401) {
                credencialRecusada()
                return
            }
            agendarReconexao()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this !== ouvinteAtual) return
            conectado = false
            // 401 or 403 on the handshake ends the session; any other failure retries with
            // backoff.
            if (response?.code == 401 || response?.code == 403) {
                credencialRecusada()
                return
            }
            agendarReconexao()
        }
    }

    companion object {
        private const val TAG = "GlpiSocket"
        /**
         * INICIAR has no branch of its own and takes the normal connect path, keeping the backoff.
         */
        private const val ACAO_INICIAR = "com.galbera.app.notificacao.INICIAR"
        private const val ACAO_RECONECTAR = "com.galbera.app.notificacao.RECONECTAR"
        private const val ACAO_PARAR = "com.galbera.app.notificacao.PARAR"

        /**
         * Sobe o serviço com a ação INICIAR: sem sessão persistida ele para sozinho; se já
         * está no ar, só reabre o socket se não houver um conectado, preservando o backoff.
         */
        @JvmStatic
        fun iniciar(context: Context) {
            val intent = Intent(context, NotificacaoSocketService::class.java).setAction(ACAO_INICIAR)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                // O sistema pode recusar o início a partir de segundo plano.
                Log.w(TAG, "inicio recusado: ${e.javaClass.simpleName}")
            }
        }

        /** Pede ao serviço que apague a sessão local, feche o socket e pare. */
        @JvmStatic
        fun parar(context: Context) {
            val intent = Intent(context, NotificacaoSocketService::class.java).setAction(ACAO_PARAR)
            try {
                // Uses startService, which the system may refuse in the background; the failure is
                // ignored.
                context.startService(intent)
            } catch (_: Exception) {}
        }
    }
}
