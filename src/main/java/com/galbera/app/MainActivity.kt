package com.galbera.app

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity

import com.galbera.app.notificacao.ToqueDeNotificacao

/** Tela unica do app; registra o aviso tocado para o JS ler com consumirToque. */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cold start from a tapped notice.
        ToqueDeNotificacao.registrar(this, intent)
        super.onCreate(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // singleTask: a tap while the app is open arrives here.
        ToqueDeNotificacao.registrar(this, intent)
    }
}
