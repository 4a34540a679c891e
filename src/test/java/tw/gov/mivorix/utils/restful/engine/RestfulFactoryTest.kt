/*
 * Checks RestfulFactory end to end against a local MockWebServer under Robolectric: each test
 * queues canned answers, builds a service through a getService overload, calls it, then inspects
 * what the server recorded or what was logged. Besides the base URL and debug flag, the overloads
 * take custom headers, converter and call-adapter lists, or a client key store with its password.
 */
package tw.gov.mivorix.utils.restful.engine

import androidx.collection.SimpleArrayMap
import java.io.File
import java.lang.reflect.Type
import java.net.InetAddress
import java.security.KeyStore
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * hello and echo return Retrofit's Call, while text returns a bare String, which only works once a
 * supplied call-adapter factory accepts that return type.
 */
interface Api {
    @GET("hello") fun hello(): Call<ResponseBody>
    @POST("echo") fun echo(@Body body: RequestBody): Call<ResponseBody>
    @GET("text") fun text(): String
}

@RunWith(RobolectricTestRunner::class)
class RestfulFactoryTest {
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    /**
     * Builds a CustomizationHeaders whose map holds the given pairs; a repeated name keeps its
     * last value.
     */
    private fun headers(vararg entries: Pair<String, String>) = object : CustomizationHeaders {
        override fun getCustomizationHeaders() =
            SimpleArrayMap<String, String>().apply { entries.forEach { put(it.first, it.second) } }
    }

    @Test fun serviceCallReachesBaseUrl() {
        server.enqueue(MockResponse().setBody("hi"))
        val baseUrl = server.url("/api/").toString()

        val api = RestfulFactory.getService(baseUrl, false, Api::class.java)

        assertEquals("hi", api.hello().execute().body()!!.string())
        assertEquals("/api/hello", server.takeRequest().path)
        // The seven-argument builder with every optional slot null must keep the base URL
        // unchanged and use an OkHttpClient as its call factory.
        val retrofit = RestfulFactory.getRetrofitBuilder(baseUrl, false, null, null, null, null, null).build()
        assertEquals(baseUrl, retrofit.baseUrl().toString())
        assertTrue(retrofit.callFactory() is OkHttpClient)
    }

    @Test fun customHeadersAreSentAndDefaultUserAgentDropped() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val url = server.url("/").toString()

        RestfulFactory.getService(url, false, headers("X-Token" to "abc", "User-Agent" to "caller/1"), Api::class.java)
            .hello().execute()
        val sent = server.takeRequest()
        assertEquals("abc", sent.getHeader("X-Token"))
        // values returns every User-Agent header, so a single entry proves the caller's value
        // replaced the default rather than being added beside it.
        assertEquals(listOf("caller/1"), sent.headers.values("User-Agent"))

        RestfulFactory.getService(url, false, null, Api::class.java).hello().execute()
        val plain = server.takeRequest()
        // With null headers no User-Agent may reach the server at all, so the factory must also
        // keep OkHttp's own default out.
        assertNull(plain.getHeader("User-Agent"))
        assertNull(plain.getHeader("X-Token"))
    }

    /**
     * Converts a response body to String by prefixing its tag; for any other type it returns null,
     * which makes Retrofit ask the next factory.
     */
    private class Tagging(private val tag: String) : Converter.Factory() {
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit) =
            if (type == String::class.java) Converter<ResponseBody, String> { tag + it.string() } else null
    }

    private class Executing(private val tag: String) : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit) =
            if (returnType != String::class.java) null else object : CallAdapter<String, String> {
                override fun responseType() = String::class.java
                override fun adapt(call: Call<String>) = tag + call.execute().body()
            }
    }

    @Test fun firstConverterAndCallAdapterFactoriesWin() {
        server.enqueue(MockResponse().setBody("body"))

        val api = RestfulFactory.getService(server.url("/").toString(), false, null,
            arrayListOf<Converter.Factory>(Tagging("first:"), Tagging("second:")),
            arrayListOf<CallAdapter.Factory>(Executing("A:"), Executing("B:")), null, null, Api::class.java)

        // Retrofit uses the first factory that returns non-null: body becomes first:body through
        // Tagging("first:"), then A:first:body through Executing("A:"); second: and B: never
        // apply.
        assertEquals("A:first:body", api.text())
    }

    @Test fun debugLogsBodiesAndReleaseLogsNothing() {
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // Captures every record sent to the java.util.logging logger named after OkHttpClient,
        // which is where the test expects HTTP logging to arrive.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        logger.addHandler(handler)
        try {
            server.enqueue(MockResponse().setBody("answer"))
            server.enqueue(MockResponse().setBody("answer"))
            val url = server.url("/").toString()
            val request = "question".toRequestBody("text/plain".toMediaType())

            RestfulFactory.getService(url, true, Api::class.java).echo(request).execute().body()!!.string()
            // Debug mode must log at body level: both the request text and the response text
            // appear as messages.
            assertTrue(logged.toString(), "question" in logged && "answer" in logged)

            logged.clear()
            RestfulFactory.getService(url, false, Api::class.java).echo(request).execute().body()!!.string()
            assertEquals(emptyList<String>(), logged)
        } finally {
            logger.removeHandler(handler)
        }
    }

    @Test fun clientCertificateIsPresented() {
        val localhost = InetAddress.getByName("localhost").canonicalHostName
        // certificateAuthority(0) makes a CA that may sign only end-entity certificates; it signs
        // both the server and the client certificate.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val serverCertificate = HeldCertificate.Builder().addSubjectAlternativeName(localhost).signedBy(root).build()
        val clientCertificate = HeldCertificate.Builder().commonName("caller").signedBy(root).build()
        val serverHandshake = HandshakeCertificates.Builder()
            .addTrustedCertificate(root.certificate).heldCertificate(serverCertificate).build()
        server.useHttps(serverHandshake.sslSocketFactory(), false)
        server.requireClientAuth()
        server.enqueue(MockResponse().setBody("secure"))

        val password = "secret".toCharArray()
        // In-memory client key store: the key entry carries the chain leaf first, then root, under
        // the same password later handed to the factory.
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("client", clientCertificate.keyPair.private, password,
                arrayOf(clientCertificate.certificate, root.certificate))
        }
        // The factory gets no trust argument, so root is trusted through the javax.net.ssl
        // properties read by the JSSE default trust manager.
        val trustStore = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("root", root.certificate)
            trustStore.outputStream().use { store(it, password) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        try {
            val api = RestfulFactory.getService(server.url("/").toString(), false, null, keyStore, password, Api::class.java)

            assertEquals("secure", api.hello().execute().body()!!.string())
            // On the server side the peer principal is the client certificate's subject, proving
            // the key store's key was used.
            assertEquals("CN=caller", server.takeRequest().handshake!!.peerPrincipal!!.name)
            // The factory must also log the key store's certificates under the CertificateInfo
            // tag, which ShadowLog captures.
            assertTrue(ShadowLog.getLogsForTag("CertificateInfo").any { it.msg.contains("CN=caller") })
        } finally {
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            trustStore.delete()
        }
    }
}
