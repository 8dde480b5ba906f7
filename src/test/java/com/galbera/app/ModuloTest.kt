/*
 * Checks the module that JS receives. It verifies the module's name, and that iniciar reports ok,
 * desired and a stored credential, sends INICIAR to the service and enqueues the reconciliation
 * job. It also checks that parar undoes all of this. With an incomplete config or no keystore
 * provider, iniciar must refuse without storing anything, sending an intent or scheduling work.
 * Each test calls preparar, so persisted state from earlier tests does not carry over.
 */
package com.galbera.app

import androidx.work.WorkInfo
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.galbera.app.notificacao.EstadoPersistido
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2, 3 and 7: the module that JS gets from the app's React Native host. */
@RunWith(RobolectricTestRunner::class)
class ModuloTest {
    /**
     * Built once per test instance; its defaults point at port 9 on loopback.
     */
    private val config = Aparelho.configuracao()

    @Test
    fun hostEntregaOModuloGlpiNotificacao() {
        assertEquals("GlpiNotificacao", Aparelho.modulo(Aparelho.preparar()).name)
    }

    @Test
    fun iniciarEstadoEParar() {
        val app = Aparelho.preparar()
        val modulo = Aparelho.modulo(app)
        val iniciado = Aparelho.chamar { modulo.iniciar(config, it) } as ReadableMap
        for (chave in listOf("ok", "desejado", "credencialGuardada")) assertTrue(chave, iniciado.getBoolean(chave))
        assertEquals("INICIAR", Aparelho.acaoDoServico(app))
        // A second iniciar keeps a single ENQUEUED job, so the unique work is not duplicated.
        Aparelho.chamar { modulo.iniciar(config, it) }
        assertEquals(WorkInfo.State.ENQUEUED, Aparelho.trabalhos(app).single().state)
        assertTrue((Aparelho.chamar(modulo::estado) as ReadableMap).getBoolean("desejado"))

        val parado = Aparelho.chamar(modulo::parar) as ReadableMap
        assertFalse(parado.getBoolean("desejado"))
        assertFalse(parado.getBoolean("credencialGuardada"))
        // The INICIAR sent by the second iniciar is still queued ahead of parar's PARAR, because
        // intents are popped in the order they were sent.
        assertEquals("INICIAR", Aparelho.acaoDoServico(app))
        assertEquals("PARAR", Aparelho.acaoDoServico(app))
        assertEquals(WorkInfo.State.CANCELLED, Aparelho.trabalhos(app).single().state)
    }

    @Test
    fun configuracaoIncompletaNaoGuardaNada() {
        val app = Aparelho.preparar()
        val modulo = Aparelho.modulo(app)
        for (falta in listOf("wsUrl", "sessionToken")) {
            // merge copies the full config, then one key is nulled, so each round lacks exactly
            // that key.
            val incompleta = JavaOnlyMap().apply { merge(config); putNull(falta) }
            val resposta = Aparelho.chamar { modulo.iniciar(incompleta, it) } as ReadableMap
            assertFalse(resposta.getBoolean("ok"))
            assertTrue(resposta.getString("erro")!!.startsWith("configuracao incompleta"))
        }
        // The assertions run after both refusals, which proves that neither call persisted the URL
        // or the token.
        assertNull(EstadoPersistido.de(app).wsUrl())
        assertNull(EstadoPersistido.de(app).token())
        assertNull(Aparelho.acaoDoServico(app))
    }

    @Test
    fun semCofreIniciarRecusa() {
        // Without the keystore provider, iniciar must refuse before storing config, starting the
        // service or scheduling the job.
        val app = Aparelho.preparar(comCofre = false)
        val resposta = Aparelho.chamar { Aparelho.modulo(app).iniciar(config, it) } as ReadableMap
        assertFalse(resposta.getBoolean("ok"))
        assertTrue(resposta.getString("erro")!!.startsWith("cofre indisponivel"))
        assertNull(EstadoPersistido.de(app).wsUrl())
        assertNull(Aparelho.acaoDoServico(app))
        assertTrue(Aparelho.trabalhos(app).isEmpty())
    }
}
