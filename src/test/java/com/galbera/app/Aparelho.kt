package com.galbera.app

import android.app.Application
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.galbera.app.notificacao.EstadoPersistido
import com.galbera.app.notificacao.NotificacaoModule
import com.galbera.app.notificacao.NotificacaoPackage
import com.galbera.app.stubs.ChaveiroAndroid
import java.security.Security
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device and React Native's host, as the example and the tests need them. */
object Aparelho {
    /** A fresh device: the keystore stand-in (unless comCofre is false) and WorkManager's test driver. */
    fun preparar(comCofre: Boolean = true): Application {
        if (comCofre) ChaveiroAndroid.instalar() else Security.removeProvider("AndroidKeyStore")
        // EstadoPersistido caches its instance for the life of the process; each test is a new start.
        EstadoPersistido::class.java.getDeclaredField("instancia").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        return app
    }

    /** React Native's host reaches the packages through the protected getPackages. */
    @Suppress("UNCHECKED_CAST")
    private fun pacotes(app: Application): List<ReactPackage> {
        val host = (app as ReactApplication).reactNativeHost
        val metodo = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        return metodo.invoke(host) as List<ReactPackage>
    }

    fun modulo(app: Application): NotificacaoModule =
        pacotes(app).filterIsInstance<NotificacaoPackage>().single()
            .createNativeModules(BridgeReactContext(app)).single() as NotificacaoModule

    /** A complete config, as JS passes it to iniciar. */
    fun configuracao(
        wsUrl: String = "ws://127.0.0.1:9/ws",
        reconciliarUrl: String = "http://127.0.0.1:9/api/pending",
    ): JavaOnlyMap = JavaOnlyMap.of(
        "wsUrl", wsUrl, "reconciliarUrl", reconciliarUrl, "sessionToken", "tk", "deviceId", "dev-1", "userId", 5,
    )

    /** The action of the next intent sent to the service (INICIAR or PARAR), or null. */
    fun acaoDoServico(app: Application) = shadowOf(app).nextStartedService?.action?.substringAfterLast('.')

    /** The unique periodic reconciliation job that iniciar schedules. */
    fun trabalhos(app: Application) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("glpi-reconciliacao-de-chamados").get()

    /** WorkManager runs the reconciliation that iniciar scheduled, once; gives its run attempt count, 1 after a retry. */
    fun reconciliar(app: Application): Int {
        val id = trabalhos(app).single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(id)
            setPeriodDelayMet(id)
        }
        return WorkManager.getInstance(app).getWorkInfoById(id).get()!!.runAttemptCount
    }

    /** What a promise-based module method resolves, as JS would receive it. */
    fun chamar(metodo: (Promise) -> Unit): Any? {
        var valor: Any? = null
        metodo(PromiseImpl({ valor = it.firstOrNull() }, { throw AssertionError("rejected: ${it.toList()}") }))
        return valor
    }
}
