/*
 * Builds TLS settings from platform defaults and applies them to OkHttp clients. The system trust
 * manager backs an SSLContext, and wrap copies a client with that socket factory and the default
 * hostname verifier.
 */
package com.evlelix.legado.booksource.runtime

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/** 证书/主机校验（交由平台默认实现，供书源客户端使用）。 */
object LegadoUnsafeSsl {
    val trustManager: X509TrustManager = platformTrustManager()

    private fun platformTrustManager(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates.
        tmf.init(null as KeyStore?)
        // first() throws NoSuchElementException if the platform offers no X509TrustManager.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Created on first access; OkHttp takes this factory together with the same trust manager.
     */
    val sslSocketFactory: SSLSocketFactory by lazy {
        val ctx = SSLContext.getInstance("SSL")
        ctx.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        ctx.socketFactory
    }

    val hostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    fun wrap(client: OkHttpClient): OkHttpClient =
        client
            .newBuilder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .hostnameVerifier(hostnameVerifier)
            .build()
}
