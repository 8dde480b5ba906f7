/*
 * A React Native bridge that starts, stops and reports native notification monitoring, with all
 * state read and written through `EstadoPersistido.de(contexto)`. `iniciar` checks the config,
 * stores the token in the vault, saves the settings, marks monitoring as wanted, then ensures the
 * channels exist, starts the socket service and schedules reconciliation. `parar` runs these steps
 * in reverse. Every bridge method resolves its promise and never rejects it. Failures come back as
 * the status map with ok=false, except in `consumirToque`, which resolves null.
 */
package com.galbera.app.notificacao

import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Ponte JS do servico nativo: configura, inicia e para o monitoramento, e
 * reflete o estado que foi persistido. Expoe `consumirToque` para o JS
 * saber qual aviso foi tocado.
 */
class NotificacaoModule(
  private val contexto: ReactApplicationContext,
) : ReactContextBaseJavaModule(contexto) {
  override fun getName(): String = "GlpiNotificacao"

  @ReactMethod
  fun iniciar(
    config: ReadableMap,
    promessa: Promise,
  ) {
    try {
      val wsUrl = config.texto("wsUrl")
      val reconciliarUrl = config.texto("reconciliarUrl")
      val sessionToken = config.texto("sessionToken")
      val deviceId = config.texto("deviceId")
      // A missing or null userId is stored as 0.
      val userId = if (config.hasKey("userId") && !config.isNull("userId")) config.getInt("userId") else 0

      // Only wsUrl and sessionToken are required, so reconciliarUrl and deviceId may be saved as
      // empty strings.
      if (wsUrl.isEmpty() || sessionToken.isEmpty()) {
        promessa.resolve(recusa("configuracao incompleta: wsUrl e sessionToken sao obrigatorios"))
        return
      }

      val estado = EstadoPersistido.de(contexto)

      // Cofre e pre-requisito do monitoramento: sem guardar o token
      // cifrado, o servico nao sobe.
      if (!estado.gravarToken(sessionToken)) {
        val motivo = estado.erroDoCofre ?: "sem detalhe"
        promessa.resolve(
          recusa(
            "cofre indisponivel neste aparelho: $motivo - o monitoramento nao sobe sem guardar a credencial cifrada",
          ),
        )
        return
      }

      // Settings and the wanted flag are saved before the service starts and reconciliation is
      // scheduled.
      estado.gravarConfiguracao(wsUrl, reconciliarUrl, deviceId, userId)
      estado.marcarDesejado(true)

      Canais.garantir(contexto)
      NotificacaoSocketService.iniciar(contexto)
      Reconciliacao.agendar(contexto)

      promessa.resolve(estadoAtual())
    } catch (e: Exception) {
      // The error text is "ClassName: message", for example "IllegalStateException: sem detalhe"
      // when the exception has no message.
      promessa.resolve(recusa("${e.javaClass.simpleName}: ${e.message ?: "sem detalhe"}"))
    }
  }

  @ReactMethod
  fun parar(promessa: Promise) {
    try {
      val estado = EstadoPersistido.de(contexto)
      // The wanted flag is cleared first and the session is wiped last, after the service and
      // reconciliation are stopped.
      estado.marcarDesejado(false)
      NotificacaoSocketService.parar(contexto)
      Reconciliacao.cancelar(contexto)
      estado.limparSessao()
      promessa.resolve(estadoAtual())
    } catch (e: Exception) {
      // Estado sempre resolvido com a mesma forma, com ok=false.
      promessa.resolve(recusa(e.javaClass.simpleName))
    }
  }

  @ReactMethod
  fun estado(promessa: Promise) {
    try {
      promessa.resolve(estadoAtual())
    } catch (e: Exception) {
      promessa.resolve(recusa(e.javaClass.simpleName))
    }
  }

  @ReactMethod
  fun consumirToque(promessa: Promise) {
    try {
      val estado = EstadoPersistido.de(contexto)
      val toque = estado.consumirToque()
      if (toque == null) {
        // Null means no tap is pending; the catch below also resolves null, so JS cannot tell an
        // error from no tap.
        promessa.resolve(null)
        return
      }
      promessa.resolve(
        Arguments.createMap().apply {
          putInt("ticketId", toque.ticketId)
          putInt("routePlanId", toque.routePlanId)
          putString("eventId", toque.eventId)
        },
      )
    } catch (e: Exception) {
      promessa.resolve(null)
    }
  }

  /**
   * A missing key, a null value or a null string all give "".
   */
  private fun ReadableMap.texto(chave: String): String = if (hasKey(chave) && !isNull(chave)) getString(chave) ?: "" else ""

  /**
   * The refusal still carries the current persisted state, so JS gets the same map shape as on
   * success.
   */
  private fun recusa(motivo: String): WritableMap = estadoAtual(ok = false, erro = motivo)

  private fun estadoAtual(
    ok: Boolean = true,
    erro: String? = null,
  ): WritableMap {
    val estado = EstadoPersistido.de(contexto)
    return Arguments.createMap().apply {
      putBoolean("ok", ok)
      if (erro != null) putString("erro", erro)
      putBoolean("desejado", estado.desejado())
      // This reports only whether a token can be read back, not whether it is valid.
      putBoolean("credencialGuardada", estado.token() != null)
      putBoolean("cofreDisponivel", estado.cofreDisponivel)
      estado.erroDoCofre?.let { putString("erroDoCofre", it) }
      putString("ultimoEventoId", estado.lastEventId())
      putInt("eventosLembrados", estado.memoria().size)
      putBoolean(
        "notificacoesHabilitadas",
        try {
          // If the notification manager throws, notifications are reported as disabled.
          NotificationManagerCompat.from(contexto).areNotificationsEnabled()
        } catch (_: Exception) {
          false
        },
      )
    }
  }
}
