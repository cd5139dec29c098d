/*
 * Builds one Picasso per process whose downloader changes the socket factory and the host name
 * check of each https connection before it is used. getInstance creates it on the first call from
 * the application context and caches it in instance, so later calls return the cached object
 * whatever context they pass. The socket factory comes from a TLS context set up with
 * TrustAllManager and is built lazily, once, at the first https download.
 */
package com.calmefen.investment.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import com.squareup.picasso.Picasso
import com.squareup.picasso.UrlConnectionDownloader
import java.net.HttpURLConnection
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * A Picasso whose downloads over https accept every server certificate and host name, for image
 * hosts whose certificates the device does not trust. One instance per process.
 */
object PicassoTrustAll {

    private var instance: Picasso? = null

    /**
     * Synchronized so two threads calling at the same time get the same instance; only the
     * application context is handed on, so an activity passed in is not kept.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): Picasso = instance ?: Picasso.Builder(context.applicationContext)
            .downloader(TrustAllDownloader(context.applicationContext))
            .build()
            .also { instance = it }

    private class TrustAllDownloader(context: Context) : UrlConnectionDownloader(context) {
        override fun openConnection(path: Uri): HttpURLConnection {
            // super opens the connection with the downloader's usual settings; plain http
            // connections are returned unchanged.
            val connection = super.openConnection(path)
            if (connection is HttpsURLConnection) {
                connection.sslSocketFactory = trustAllSocketFactory
                connection.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
            }
            return connection
        }
    }

    private val trustAllSocketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            // The null key managers and the null random source leave both to the platform
            // defaults.
            init(null, arrayOf(TrustAllManager), null)
        }.socketFactory
    }

    /**
     * Accepts every certificate chain: no check throws.
     */
    @SuppressLint("TrustAllX509TrustManager")
    private object TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
