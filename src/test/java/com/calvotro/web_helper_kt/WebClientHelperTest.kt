/*
 * Runs clients built by WebClientHelper.createOkHttpClientFromConfig against a MockWebServer and
 * checks timeouts, the Authorization header, the key query parameter, caching, the profiler hook
 * and body logging. The server rule gives each test a fresh server. answer() queues canned replies
 * before the requests they serve, client() builds a client from a config, and get() sends a
 * request and reads the whole body. Robolectric supplies the application Context, whose cache
 * folder holds the HTTP cache.
 */
package com.calvotro.web_helper_kt

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebClientHelperTest {
    @get:Rule
    val server = MockWebServer()

    private fun client(builder: WebClientConfig.Builder = WebClientConfig.Builder()): OkHttpClient =
        WebClientHelper.createOkHttpClientFromConfig(RuntimeEnvironment.getApplication(), builder.build())

    private fun OkHttpClient.get(path: String = "/", cacheControl: String? = null): Response {
        val request = Request.Builder().url(server.url(path))
        cacheControl?.let { request.header("Cache-Control", it) }
        // The body is read to the end because OkHttp commits a cache entry only once the body is
        // consumed. apply hands back the Response for inspection.
        return newCall(request.build()).execute().apply { body!!.string() }
    }

    /**
     * The server hands out queued replies in order, one per network request, each with the body
     * hello.
     */
    private fun answer(times: Int, cacheControl: String? = null) = repeat(times) {
        server.enqueue(MockResponse().setBody("hello").apply { cacheControl?.let { setHeader("Cache-Control", it) } })
    }

    @Test
    fun timeoutsComeFromTheConfig() {
        val client = client(
            WebClientConfig.Builder()
                .connectionTimeout(Timeout(2, TimeUnit.SECONDS))
                .readTimeout(Timeout(500, TimeUnit.MILLISECONDS))
                .writeTimeout(Timeout(1, TimeUnit.MINUTES))
        )
        // Each Timeout is turned into milliseconds: 2 seconds gives 2000, 500 ms stays 500, and 1
        // minute gives 60000.
        assertEquals(listOf(2000, 500, 60000), listOf(client.connectTimeoutMillis, client.readTimeoutMillis, client.writeTimeoutMillis))
    }

    @Test
    fun authorizationHeaderOnlyWithAToken() {
        answer(2)
        client(WebClientConfig.Builder().authToken("secret")).get("/a")
        client().get("/b")
        // takeRequest yields requests in arrival order, so the first is /a from the token client
        // and the second is /b from the default one.
        assertEquals("Bearer secret", server.takeRequest().getHeader("Authorization"))
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun apiKeyIsAddedToTheQuery() {
        answer(2)
        client(WebClientConfig.Builder().apiKey("abc")).get("/items?page=2")
        client().get("/items?page=2")
        // The key is appended after the existing query, as key=abc.
        assertEquals("/items?page=2&key=abc", server.takeRequest().path)
        assertEquals("/items?page=2", server.takeRequest().path)
    }

    @Test
    fun secondGetIsAnsweredFromTheCache() {
        answer(1)
        val client = client(WebClientConfig.Builder().cacheMaxAge(Timeout(2, TimeUnit.MINUTES)))
        assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, "http-cache"), client.cache!!.directory)
        client.get()
        val second = client.get()
        // A null networkResponse means the second call never reached the server.
        assertNull(second.networkResponse)
        // The queued reply had no Cache-Control, so max-age=120, which is 2 minutes in seconds,
        // was added by the client, just as on the request the server saw.
        assertEquals("max-age=120", second.header("Cache-Control"))
        assertEquals(1, server.requestCount)
        assertEquals("max-age=120", server.takeRequest().getHeader("Cache-Control"))
    }

    @Test
    fun noCacheGoesToTheServerAndCacheSizeZeroHasNoCache() {
        // The count grows by two per pair, because no-cache and no-store, whether in a response or
        // a request, send both calls to the server.
        answer(2, "no-cache")
        val client = client()
        client.get("/no-cache-response")
        client.get("/no-cache-response")
        assertEquals(2, server.requestCount)
        answer(2)
        client.get("/no-cache-request")
        client.get("/no-cache-request", "no-cache")
        assertEquals(4, server.requestCount)
        answer(2, "no-store")
        client.get("/no-store-response")
        client.get("/no-store-response")
        answer(2)
        client.get("/no-store-request", "no-store")
        client.get("/no-store-request", "no-store")
        assertEquals(8, server.requestCount)
        // None of the URLs stored in the cache may contain no-store, which covers both the
        // response and the request cases.
        assertTrue(client.cache!!.urls().asSequence().none { "no-store" in it })
        // A cache size of zero yields a client with no cache at all.
        assertNull(client(WebClientConfig.Builder().cacheSize(0)).cache)
    }

    @Test
    fun profilerInterceptorSeesEachRequest() {
        answer(2)
        var calls = 0
        // The lambda counts each call and passes the request on unchanged.
        val client = client(WebClientConfig.Builder().profilerInterceptor { calls++; it.proceed(it.request()) })
        client.get("/a")
        client.get("/b")
        assertEquals(2, calls)
    }

    @Test
    fun bodyIsLoggedWithTheTokenRedactedUnlessDisabled() {
        val lines = mutableListOf<String>()
        // The handler collects every message logged under OkHttpClient's class name, which is
        // where the body logging lands.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { lines += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        try {
            answer(2)
            client(WebClientConfig.Builder().authToken("secret").apiKey("k3y")).get("/a")
            // The body text and an Authorization line must appear, while neither the token nor the
            // key value may.
            assertTrue(lines.toString(), "hello" in lines && lines.any { it.startsWith("Authorization: ") })
            assertTrue(lines.none { "secret" in it || "k3y" in it })
            lines.clear()
            WebClientHelper.bodyInterceptorEnabled = false
            client().get("/b")
            assertEquals(listOf<String>(), lines)
        } finally {
            // The flag is shared across tests, so finally restores it and removes the handler even
            // when an assertion fails.
            WebClientHelper.bodyInterceptorEnabled = true
            logger.removeHandler(handler)
        }
    }
}
