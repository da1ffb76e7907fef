/*
 * Checks WebClientConfig.Builder in two ways: the values build() yields when no setter is called,
 * and that a setter given invalid input keeps the value set before it. Each test builds its own
 * builder, so they share no state and can run in any order.
 */
package com.calvotro.web_helper_kt

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebClientConfigTest {
    @Test
    fun defaults() {
        val config = WebClientConfig.Builder().build()
        val tenSeconds = Timeout(10, TimeUnit.SECONDS)
        assertEquals("http://localhost/", config.baseUrl)
        assertEquals(listOf(tenSeconds, tenSeconds, tenSeconds), listOf(config.readTimeout, config.writeTimeout, config.connectTimeout))
        assertEquals(Timeout(3, TimeUnit.MINUTES), config.cacheMaxAge)
        // 10 * 1024 * 1024L is 10,485,760 bytes, and the L makes the product a Long to match
        // cacheSize.
        assertEquals(10 * 1024 * 1024L, config.cacheSize)
        assertEquals("" to "", config.authToken to config.apiKey)
        // With no profiler set, the config holds null rather than a pass-through interceptor.
        assertNull(config.profilerInterceptor)
    }

    @Test
    fun invalidValuesKeepTheEarlierOnesAndTheTokenIsBearer() {
        val second = Timeout(1, TimeUnit.SECONDS)
        val negative = Timeout(-1, TimeUnit.SECONDS)
        // Each setter is called first with a valid value and then with an invalid one: a negative
        // time, a negative size, a blank token or an empty key. If a setter lost its check, the
        // second call would overwrite the first and the assertions below would fail.
        val config = WebClientConfig.Builder()
            .readTimeout(second).readTimeout(negative)
            .writeTimeout(second).writeTimeout(negative)
            .connectionTimeout(second).connectionTimeout(negative)
            .cacheMaxAge(second).cacheMaxAge(negative)
            .cacheSize(5).cacheSize(-1)
            .authToken("token").authToken(" ")
            .apiKey("key").apiKey("")
            .build()
        assertEquals(listOf(second, second, second, second), listOf(config.readTimeout, config.writeTimeout, config.connectTimeout, config.cacheMaxAge))
        assertEquals(5L, config.cacheSize)
        // The stored token gains the "Bearer " prefix, while the key is kept exactly as given.
        assertEquals("Bearer token" to "key", config.authToken to config.apiKey)
    }
}
