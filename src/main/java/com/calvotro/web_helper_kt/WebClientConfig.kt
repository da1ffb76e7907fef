/*
 * Holds fixed settings for a web client: base URL, three timeouts, cache age and size, bearer
 * token, API key and an optional OkHttp interceptor. Callers chain Builder setters and then call
 * build. Build is the only way to create a config, because the constructor is private. Setters
 * skip negative or blank input and keep the earlier value. Build fills every unset field except
 * the interceptor with a default.
 */
package com.calvotro.web_helper_kt

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor

class WebClientConfig private constructor(
    val baseUrl: String,
    val readTimeout: Timeout,
    val writeTimeout: Timeout,
    val connectTimeout: Timeout,
    val cacheMaxAge: Timeout,
    val cacheSize: Long,
    val authToken: String,
    val apiKey: String,
    val profilerInterceptor: Interceptor?
) {
    data class Builder(
        var baseUrl: String? = null,
        var readTimeout: Timeout? = null,
        var writeTimeout: Timeout? = null,
        var connectTimeout: Timeout? = null,
        var cacheMaxAge: Timeout? = null,
        var cacheSize: Long? = null,
        var authToken: String? = null,
        var apiKey: String? = null,
        var profilerInterceptor: Interceptor? = null
    ) {
        /**
         * Build falls back to these values, so unset timeouts become 10 seconds and an unset cache
         * age becomes 3 minutes.
         */
        private val defaultTimeout = Timeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        private val defaultCacheMaxAge = Timeout(DEFAULT_CACHE_MAX_AGE, TimeUnit.MINUTES)

        companion object {
            private const val DEFAULT_BASE_URL = "http://localhost/"
            private const val DEFAULT_TIMEOUT = 10L
            private const val DEFAULT_CACHE_MAX_AGE = 3L
            // Works out to 10,485,760. The L suffix makes the final product a Long.
            private const val DEFAULT_CACHE_SIZE = 10 * 1024 * 1024L
        }

        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }

        fun readTimeout(readTimeout: Timeout) = apply {
            // Zero passes this check. Only a negative time is dropped.
            if (readTimeout.time >= 0) {
                this.readTimeout = readTimeout
            }
        }

        fun writeTimeout(writeTimeout: Timeout) = apply {
            if (writeTimeout.time >= 0) {
                this.writeTimeout = writeTimeout
            }
        }

        fun connectionTimeout(connectTimeout: Timeout) = apply {
            if (connectTimeout.time >= 0) {
                this.connectTimeout = connectTimeout
            }
        }

        fun cacheMaxAge(cacheMaxAge: Timeout) = apply {
            if (cacheMaxAge.time >= 0) {
                this.cacheMaxAge = cacheMaxAge
            }
        }

        fun cacheSize(cacheSize: Long) = apply {
            if (cacheSize >= 0) {
                this.cacheSize = cacheSize
            }
        }

        fun authToken(authToken: String) = apply {
            if (authToken.isNotBlank()) {
                // Adds the prefix here, so authToken("abc") stores "Bearer abc". A blank token
                // leaves the field unchanged.
                this.authToken = "Bearer $authToken"
            }
        }

        fun apiKey(apiKey: String) = apply {
            if (apiKey.isNotBlank()) {
                this.apiKey = apiKey
            }
        }

        fun profilerInterceptor(profilerInterceptor: Interceptor) = apply {
            this.profilerInterceptor = profilerInterceptor
        }

        fun build(): WebClientConfig {
            // Reads the builder's current fields on each call, so every later build reflects any
            // changes made since the last one.
            return WebClientConfig(
                baseUrl ?: DEFAULT_BASE_URL,
                readTimeout ?: defaultTimeout,
                writeTimeout ?: defaultTimeout,
                connectTimeout ?: defaultTimeout,
                cacheMaxAge ?: defaultCacheMaxAge,
                cacheSize ?: DEFAULT_CACHE_SIZE,
                authToken ?: "",
                apiKey ?: "",
                profilerInterceptor
            )
        }
    }
}
