package com.galbera.app.notificacao

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Estado do canal de notificacao.
 *
 * Dois armazenamentos, de risco diferente:
 *  - comum: nada sigiloso (URLs, deviceId, memoria de eventos, toque, flags). Funciona sempre.
 *  - cofre (EncryptedSharedPreferences, chave no Keystore): SO o token de sessao. Pode falhar;
 *    nesse caso o token nao e guardado, o canal nao fica pronto para conectar e o motivo fica
 *    em erroDoCofre.
 */
class EstadoPersistido private constructor(
    private val comum: SharedPreferences,
    private val cofre: SharedPreferences?,
    /** Motivo curto quando o cofre nao abriu; nulo quando abriu normalmente. */
    val erroDoCofre: String?
) {

    /** O token so fica no cofre. Sem cofre, nao existe lugar seguro e nao se guarda nada. */
    val cofreDisponivel: Boolean get() = cofre != null

    fun gravarToken(token: String): Boolean {
        // Without the vault this returns false. The token never falls back to the common file.
        val c = cofre ?: return false
        return try {
            // commit is synchronous, so the result says whether the write happened. Keystore
            // errors also return false.
            c.edit().putString(K_TOKEN, token).commit()
        } catch (e: Exception) {
            false
        }
    }

    fun token(): String? {
        val c = cofre ?: return null
        return try {
            // A stored empty string reads back as null, the same as a missing token.
            c.getString(K_TOKEN, null).orEmpty().ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /** Apaga o token. */
    fun apagarToken() {
        try {
            cofre?.edit()?.remove(K_TOKEN)?.commit()
        } catch (e: Exception) {
        }
    }

    // ---- Configuracao do canal ----

    /** Grava a configuracao do canal. */
    fun gravarConfiguracao(wsUrl: String, reconciliarUrl: String, deviceId: String, userId: Int) {
        comum.edit()
            .putString(K_WS_URL, wsUrl)
            .putString(K_RECONCILIAR_URL, reconciliarUrl)
            .putString(K_DEVICE_ID, deviceId)
            .putInt(K_USER_ID, userId)
            .commit()
    }

    fun wsUrl(): String? = comum.getString(K_WS_URL, null).orEmpty().ifEmpty { null }

    fun reconciliarUrl(): String? =
        comum.getString(K_RECONCILIAR_URL, null).orEmpty().ifEmpty { null }

    /**
     * An unset id reads as "" here and as 0 for userId, never null.
     */
    fun deviceId(): String = comum.getString(K_DEVICE_ID, "") ?: ""

    fun userId(): Int = comum.getInt(K_USER_ID, 0)

    // ---- Desejo do usuario: ligado/desligado ----

    fun marcarDesejado(desejado: Boolean) {
        comum.edit().putBoolean(K_DESEJADO, desejado).commit()
    }

    fun desejado(): Boolean = comum.getBoolean(K_DESEJADO, false)

    /** Ha tudo o que precisa para abrir o canal? (desejo + destino + credencial) */
    fun prontoParaConectar(): Boolean =
        desejado() && !wsUrl().isNullOrEmpty() && !token().isNullOrEmpty()

    // ---- Memoria de eventos ----

    fun lastEventId(): String? = comum.getString(K_LAST_EVENT, null).orEmpty().ifEmpty { null }

    fun gravarLastEventId(eventId: String) {
        // An empty id would overwrite a valid last id, so it is ignored.
        if (eventId.isEmpty()) return
        comum.edit().putString(K_LAST_EVENT, eventId).commit()
    }

    /** Lista dos event_id ja notificados. */
    fun memoria(): List<String> {
        val bruto = comum.getString(K_MEMORIA, "") ?: ""
        if (bruto.isEmpty()) return emptyList()
        // Empty pieces are dropped, e.g. "a\n\nb" gives [a, b].
        return bruto.split(SEPARADOR).filter { it.isNotEmpty() }
    }

    /**
     * Reserva o evento para notificar, de forma atomica. Devolve false quando o event_id esta
     * vazio ou ja foi notificado antes.
     */
    @Synchronized
    fun reservarNotificacao(eventId: String): Boolean {
        if (eventId.isEmpty()) return false
        val lista = memoria()
        if (MemoriaDeEventos.jaNotificado(eventId, lista)) {
            return false
        }
        val atualizada = MemoriaDeEventos.registrar(eventId, lista)
        // The memory list and the last event id go in one commit. @Synchronized keeps another
        // reservation on this instance from slipping between the check and the write.
        comum.edit()
            .putString(K_MEMORIA, atualizada.joinToString(SEPARADOR))
            .putString(K_LAST_EVENT, eventId)
            .commit()
        return true
    }

    // ---- Toque pendente: ticket_id ou route_plan_id do tap, consumido uma vez ----

    fun gravarToque(ticketId: Int, eventId: String) {
        // The two tap kinds exclude each other: saving a ticket zeroes the route. A non-positive
        // id is ignored and the previous tap is kept.
        if (ticketId <= 0) return
        comum.edit()
            .putInt(K_TOQUE_TICKET, ticketId)
            .putInt(K_TOQUE_ROTA, 0)
            .putString(K_TOQUE_EVENTO, eventId)
            .commit()
    }

    fun gravarToqueDeRota(routePlanId: Int, eventId: String) {
        if (routePlanId <= 0) return
        comum.edit()
            .putInt(K_TOQUE_ROTA, routePlanId)
            .putInt(K_TOQUE_TICKET, 0)
            .putString(K_TOQUE_EVENTO, eventId)
            .commit()
    }

    /** Le e limpa o toque de uma vez so. Devolve o ticket/rota ou null quando nao ha toque. */
    @Synchronized
    fun consumirToque(): Toque? {
        val ticket = comum.getInt(K_TOQUE_TICKET, 0)
        val rota = comum.getInt(K_TOQUE_ROTA, 0)
        // Zero or negative values count as no tap, and nothing is removed.
        if (ticket <= 0 && rota <= 0) return null
        val evento = comum.getString(K_TOQUE_EVENTO, "") ?: ""
        // All three tap keys are removed in one commit, so a second call returns null.
        comum.edit().remove(K_TOQUE_TICKET).remove(K_TOQUE_ROTA).remove(K_TOQUE_EVENTO).commit()
        return Toque(if (ticket > 0) ticket else 0, if (rota > 0) rota else 0, evento)
    }

    /** Apaga o token e desmarca o desejo de manter o canal ligado. */
    fun limparSessao() {
        apagarToken()
        // Clearing the wish makes prontoParaConectar false even if erasing the token failed.
        comum.edit().putBoolean(K_DESEJADO, false).commit()
    }

    /** Destino do toque pendente. ticketId e routePlanId sao excludentes. */
    data class Toque(val ticketId: Int, val routePlanId: Int, val eventId: String)

    companion object {
        private const val ARQUIVO_COMUM = "glpi_notificacao_estado"
        private const val ARQUIVO_COFRE = "glpi_notificacao_cofre"
        private const val SEPARADOR = "\n"

        private const val K_TOKEN = "session_token"
        private const val K_WS_URL = "ws_url"
        private const val K_RECONCILIAR_URL = "reconciliar_url"
        private const val K_DEVICE_ID = "device_id"
        private const val K_USER_ID = "user_id"
        private const val K_DESEJADO = "desejado"
        private const val K_LAST_EVENT = "last_event_id"
        private const val K_MEMORIA = "memoria_eventos"
        private const val K_TOQUE_TICKET = "toque_ticket_id"
        private const val K_TOQUE_ROTA = "toque_route_plan_id"
        private const val K_TOQUE_EVENTO = "toque_event_id"

        private const val TAG = "GlpiEstado"

        @Volatile
        private var instancia: EstadoPersistido? = null

        @JvmStatic
        fun de(context: Context): EstadoPersistido {
            // The first check reads the volatile field without locking; the check inside
            // synchronized stops two racing threads from each building an instance.
            instancia?.let { return it }
            return synchronized(this) {
                instancia ?: run {
                    val app = context.applicationContext
                    val comum = app.getSharedPreferences(ARQUIVO_COMUM, Context.MODE_PRIVATE)
                    var cofre: SharedPreferences? = null
                    var erro: String? = null
                    try {
                        val master = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                        cofre = EncryptedSharedPreferences.create(
                            ARQUIVO_COFRE,
                            master,
                            app,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                        )
                    } catch (e: Exception) {
                        // Mensagem curta, sem conteudo do token: basta para diagnostico.
                        erro = (e.javaClass.simpleName + ": " + (e.message ?: "sem detalhe"))
                            .take(160)
                        Log.w(TAG, "cofre indisponivel: " + erro)
                    }
                    // The instance is cached even when the vault failed, so the vault is not
                    // retried and erroDoCofre stays set for the life of the process.
                    EstadoPersistido(comum, cofre, erro).also { instancia = it }
                }
            }
        }
    }
}
