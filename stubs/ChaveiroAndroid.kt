/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks. It holds only what MasterKeys
 * and Tink call: a KeyStore over software AES keys kept in memory, and an AES KeyGenerator that takes
 * a KeyGenParameterSpec and keeps a 256-bit key under its alias. The example and the tests install it
 * before the first EstadoPersistido.de; without it the vault stays unavailable.
 */
package com.galbera.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class ChaveiroAndroid : Provider(NOME, "1.0", "stand-in for the device keystore") {
    init {
        put("KeyStore.$NOME", Cofre::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
    }

    class Cofre : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys)
        override fun engineSize() = chaves.size
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class GeradorAes : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { chaves[alias!!] = it }
        }
    }

    companion object {
        private const val NOME = "AndroidKeyStore"
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        /** Each Robolectric sandbox loads its own classes, so the provider is replaced in each one. */
        @JvmStatic
        fun instalar() {
            Security.removeProvider(NOME)
            Security.addProvider(ChaveiroAndroid())
        }
    }
}
