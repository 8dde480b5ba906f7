/*
 * Starts the app. The React Native host offers the stock package plus NotificacaoPackage and loads
 * the JS entry "index" with developer support off. onCreate initializes SoLoader with the
 * merged-library mapping before any native code loads.
 */
package com.galbera.app

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import com.galbera.app.notificacao.NotificacaoPackage

/** Inicio do app: o host do React Native entrega o modulo GlpiNotificacao ao JS. */
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            // Aparelho.modulo expects exactly one NotificacaoPackage in this list.
            override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), NotificacaoPackage())

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false
        }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
