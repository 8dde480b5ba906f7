/*
 * Runs a scripted end-to-end walkthrough under Robolectric and prints one numbered line per step.
 * It builds the module from the app's React Native host and calls it as JS would. It then starts
 * the socket service from the intent that iniciar sent, and waits until the backend has confirmed
 * every valid event. After that it runs the scheduled reconciliation once, replays a notice tap
 * into MainActivity, and stops. The order is required: the service can only be built after iniciar
 * has queued its start intent, and reconciliar needs the job that iniciar scheduled.
 */
package com.galbera.app

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import com.facebook.react.bridge.ReadableMap
import com.galbera.app.notificacao.EventoDeChamado
import com.galbera.app.notificacao.EventoDeRota
import com.galbera.app.notificacao.NotificacaoSocketService
import com.galbera.app.stubs.BackendFalso
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Plays JS and the user against the backend stand-in, one line per step. Android's part is
 * Robolectric's. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Exemplo {
    /**
     * Field initializers run for each test instance, so every run starts from a freshly prepared
     * device.
     */
    private val app = Aparelho.preparar()
    private val avisos = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Holds rendered notice texts rather than ids, so a notice replaced under the same id with new
     * content prints again.
     */
    private val vistos = HashSet<String>()

    /**
     * Converts ReadableMap results to a HashMap so println shows their entries; null and plain
     * values pass through unchanged.
     */
    private fun mostrar(valor: Any?) = (valor as? ReadableMap)?.toHashMap() ?: valor

    /**
     * Robolectric's shadow exposes the Intent stored in the PendingIntent, which is what a tap
     * would deliver.
     */
    private fun toque(aviso: StatusBarNotification) = shadowOf(aviso.notification.contentIntent).savedIntent

    private fun texto(aviso: StatusBarNotification): String {
        val extras = aviso.notification.extras
        val toque = toque(aviso)
        // Keys are sorted so the output does not depend on Bundle order, for example
        // "glpi_event_id=ev-5, glpi_ticket_id=5".
        val dados = toque.extras!!.keySet().sorted().joinToString { "$it=${toque.extras!!.get(it)}" }
        return "aviso ${aviso.id}: \"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" / " +
            "\"${extras.getCharSequence(Notification.EXTRA_TEXT)}\" -> ${toque.component!!.shortClassName} {$dados}"
    }

    /** The notices that open the app; the service's own notice has no tap. */
    private fun avisosComToque() = avisos.activeNotifications.filter { it.notification.contentIntent != null }.sortedBy { it.id }

    /** Prints the notices posted or replaced since the last call. */
    private fun avisosNovos() = avisosComToque().map(::texto).filter(vistos::add).forEach { println("   $it") }

    @Test
    fun exemplo() {
        // The events file comes from the "eventos" system property and falls back to a path
        // relative to the working directory.
        val backend = BackendFalso(File(System.getProperty("eventos", "stubs/eventos.json")))
        println("1. backend em " + backend.url("http", ""))
        val modulo = Aparelho.modulo(app)
        println("2. modulo ${modulo.name} entregue pelo MainApplication")
        println("3. estado(): " + mostrar(Aparelho.chamar(modulo::estado)))
        // This is the complete config with the sessionToken replaced by an empty one, so step 4
        // shows iniciar's answer before the real start.
        val semToken = Aparelho.configuracao().apply { putString("sessionToken", "") }
        println("4. iniciar sem sessionToken: " + mostrar(Aparelho.chamar { modulo.iniciar(semToken, it) }))
        val config = Aparelho.configuracao(backend.url("ws", "/ws/notificacoes"), backend.url("http", "/api/notificacoes/pending"))
            .apply { putString("sessionToken", backend.token) }
        println("5. iniciar: " + mostrar(Aparelho.chamar { modulo.iniciar(config, it) }))

        // nextStartedService pops the intent that iniciar sent; startCommand(0, 1) delivers it as
        // start id 1.
        val servico = Robolectric.buildService(NotificacaoSocketService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Only frames that parse as a ticket or route event are expected to be confirmed; other
        // frames are dropped from the wait.
        val validos = backend.socket.map { it.toString() }
            .mapNotNull { EventoDeChamado.deJson(it)?.eventId ?: EventoDeRota.deJson(it)?.eventId }
        val limite = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        // Idling every looper advances Robolectric's clock for delayed work such as reconnections,
        // and the sleep lets network threads run. After 10 s the loop gives up and the walkthrough
        // goes on without failing.
        while (!backend.confirmados.containsAll(validos) && System.nanoTime() < limite) {
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idleFor(Duration.ofMillis(100)) }
            Thread.sleep(100)
        }
        println("6. socket: o backend recebeu")
        backend.registro.forEach { println("   $it") }
        avisosNovos()

        // Remembers how many requests were already printed, so step 7 lists only those made by the
        // reconciliation.
        val lidos = backend.registro.size
        Aparelho.reconciliar(app)
        println("7. reconciliacao: o backend recebeu")
        backend.registro.drop(lidos).forEach { println("   $it") }
        avisosNovos()

        // first throws if no notice's tap carries the first valid event id.
        val primeiro = avisosComToque().first { toque(it).getStringExtra("glpi_event_id") == validos.first() }
        // The new intent reaches MainActivity, which hands it to ToqueDeNotificacao.registrar for
        // consumirToque to return.
        Robolectric.buildActivity(MainActivity::class.java).newIntent(toque(primeiro))
        println("8. toque no aviso ${primeiro.id}: consumirToque() = " + mostrar(Aparelho.chamar(modulo::consumirToque)))
        // The second call shows that a tap is handed to JS only once.
        println("   de novo: consumirToque() = " + mostrar(Aparelho.chamar(modulo::consumirToque)))

        println("9. parar(): " + mostrar(Aparelho.chamar(modulo::parar)))
        // Android hands the service the intents sent since it started: the worker's INICIAR, then PARAR.
        generateSequence { shadowOf(app).nextStartedService }.forEach { servico.withIntent(it).startCommand(0, 2) }
        // The service is destroyed before the server shuts down, so the socket closes while its
        // peer still exists.
        servico.destroy()
        backend.servidor.shutdown()
    }
}
