/*
 * Builds an OkHttpClient that logs traffic, strips User-Agent, adds caller-supplied headers and
 * speaks TLS with client key material from an optional key store. Network interceptors run in the
 * order added: logging first, then User-Agent removal, then one interceptor per custom header.
 * Because of that order, the log shows each request before the later interceptors change it.
 * Server certificate chains are checked against the platform's default trust store. A null header
 * source falls back to EmptyCustomizationHeaders.
 */
package tw.gov.mivorix.utils.restful.engine

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import tw.gov.mivorix.utils.certificate.showCertificateInfoForTest

/**
 * Provides a factory that creates the OkHttpClient.
 * Provides HTTP logging.
 */
object OkHttpClientFactoty {
    @JvmStatic
    fun provideOkHttpClient(isdebug: Boolean,
                            headers: CustomizationHeaders?,
                            keyStore: KeyStore?,
                            password: CharArray?): OkHttpClient{
        val client = OkHttpClient.Builder()
        client.interceptors().clear()

        client.addNetworkInterceptor(provideHttpLoggingInterceptor(isdebug))

        var customizationHeaders = headers

        if(customizationHeaders == null){
            customizationHeaders = EmptyCustomizationHeaders
        }
        client.addNetworkInterceptor(RemoveUserAgentInterceptor)

        // The map is read once here, so its keys fix which header interceptors exist, while each
        // value is looked up again on every request.
        val allheaders = customizationHeaders.customizationHeaders

        // Use the platform's default trust manager to validate certificate chains
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers : Array<TrustManager> = trustManagerFactory.trustManagers
        for(i in 0 until allheaders.size()){
            if(allheaders.keyAt(i) is String){
                val key: String = allheaders.keyAt(i)

                // addHeader appends rather than replaces, so if the request already carries a
                // header of the same name, both values are sent.
                client.addNetworkInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val originalRequest: Request = chain.request()
                        val newRequest: Request =
                            originalRequest.newBuilder().addHeader(key, allheaders.get(key)!!).build()

                        return chain.proceed(newRequest)
                    }
                })

            }
        }

        // Install the trust manager together with the client key managers
        var sslContext : SSLContext? = null
        if(keyStore != null) {
            showCertificateInfoForTest(keyStore)
        }


        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The password must unlock the private keys held in keyStore; the resulting key managers
        // supply the client side of the TLS handshake.
        keyManagerFactory.init(keyStore, password)

        sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, trustManagers, SecureRandom())


        // Encapsulate it in an OkHttpClient instance with proper settings
        client.retryOnConnectionFailure(true)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)


        // Create an ssl socket factory with the default trust manager
        if(sslContext != null) {
            val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
            // OkHttp needs the trust manager that matches the socket factory; the first default
            // trust manager is taken and cast to X509TrustManager.
            val x509TrustManager: X509TrustManager = trustManagers[0] as X509TrustManager


            client.sslSocketFactory(sslSocketFactory, x509TrustManager)
        }
            return client.build()

    }

    private fun provideHttpLoggingInterceptor(isdebug: Boolean): HttpLoggingInterceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // BODY logs the headers and bodies of every request and response; NONE turns logging off
        // entirely.
        httpLoggingInterceptor.level = if (isdebug)
            HttpLoggingInterceptor.Level.BODY
        else HttpLoggingInterceptor.Level.NONE
        return httpLoggingInterceptor
    }
}
