/*
 * Builds an OkHttpClient from a WebClientConfig. Each call starts a new builder with a logging
 * network interceptor and the three timeouts. It then adds application interceptors in order: the
 * optional profiler, the Authorization header, the key query parameter, and, when cacheSize is
 * positive, a disk cache with Cache-Control rewriting on both requests and responses.
 * bodyInterceptorEnabled is read only while a client is being built, so it must be set before the
 * call.
 */
package com.calvotro.web_helper_kt

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

object WebClientHelper {
    private const val AUTHORIZATION_HEADER = "Authorization"
    private const val CACHE_CONTROL_HEADER = "Cache-Control"
    private const val PRAGMA_HEADER = "Pragma"
    private const val KEY_QUERY = "key"

    /**
     * Read only when loggingInterceptor is created during a build, so changing it does not affect
     * clients already built.
     */
    var bodyInterceptorEnabled = true

    /**
     * Return an instance of OkHttpClient from given config parameters
     * @param context the application context
     * @param webClientConfig Config containing the connectionTimeout, readTimeout, writeTimeout, cacheMaxAge, CacheSize and (OPTIONAL) the profilerInterceptor,
     * authToken, apiKey values (use blank values if not used)
     */
    fun createOkHttpClientFromConfig(context: Context, webClientConfig: WebClientConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addNetworkInterceptor(loggingInterceptor)
            .connectTimeout(webClientConfig.connectTimeout.time, webClientConfig.connectTimeout.timeUnit)
            .readTimeout(webClientConfig.readTimeout.time, webClientConfig.readTimeout.timeUnit)
            .writeTimeout(webClientConfig.writeTimeout.time, webClientConfig.writeTimeout.timeUnit)

        // Added first among application interceptors, so it sees each request before the
        // Authorization header and key parameter are applied.
        webClientConfig.profilerInterceptor?.let {
            builder.addInterceptor(it)
        }

        // Authorization
        if (webClientConfig.authToken.isNotBlank()) {
            // addHeader appends, so an Authorization header already on the request is kept
            // alongside this one.
            builder.addInterceptor {
                val newRequest: Request = it.request().newBuilder()
                    .addHeader(AUTHORIZATION_HEADER, webClientConfig.authToken)
                    .build()
                return@addInterceptor it.proceed(newRequest)
            }
        }

        //API Key configuration
        if (webClientConfig.apiKey.isNotBlank()) {
            builder.addInterceptor {
                // Request customization: add the api key query parameter
                val originalHttpUrl = it.request().url
                // addQueryParameter appends, so a URL that already has a key parameter ends up
                // with two.
                val url = originalHttpUrl.newBuilder()
                    .addQueryParameter(KEY_QUERY, webClientConfig.apiKey)
                    .build()

                val requestBuilder: Request.Builder = it.request().newBuilder()
                    // Add new URL
                    .url(url)
                return@addInterceptor it.proceed(requestBuilder.build())
            }
        }
        // A zero or negative cacheSize skips the cache, and with it all Cache-Control rewriting.
        if (webClientConfig.cacheSize > 0) {
            val cacheFile = File(context.cacheDir, "http-cache")
            val cache = Cache(cacheFile, webClientConfig.cacheSize)
            // The time is narrowed to Int; for example, 60 seconds yields the header value
            // max-age=60, which both interceptors below reuse.
            val cacheControl = CacheControl.Builder()
                .maxAge(webClientConfig.cacheMaxAge.time.toInt(), webClientConfig.cacheMaxAge.timeUnit)
                .build()
            builder.addNetworkInterceptor {
                // Add cache headers to response
                val response = it.proceed(it.request())
                val cacheHeaderValue = response.header(CACHE_CONTROL_HEADER)
                return@addNetworkInterceptor if (cacheHeaderValue != null && (response.cacheControl.noCache || response.cacheControl.noStore))
                {
                    // If no cache, do not cache in source
                    response.newBuilder()
                        .removeHeader(PRAGMA_HEADER)
                        .header(CACHE_CONTROL_HEADER, cacheHeaderValue)
                        .build()
                } else {
                    response.newBuilder()
                        .removeHeader(PRAGMA_HEADER)
                        .header(CACHE_CONTROL_HEADER, cacheControl.toString())
                        .build()
                }
            }
            // Request-side mirror: an explicit no-cache or no-store from the caller is kept;
            // otherwise the request gets the configured max-age, so cached responses up to that
            // age can be served.
            builder.addInterceptor {
                // Add cache request headers
                val requestBuilder = it.request().newBuilder()

                val cacheHeaderValue = it.request().header(CACHE_CONTROL_HEADER)
                requestBuilder.removeHeader(PRAGMA_HEADER)

                if (cacheHeaderValue != null && (it.request().cacheControl.noCache || it.request().cacheControl.noStore)) {
                    requestBuilder.header(CACHE_CONTROL_HEADER, cacheHeaderValue)
                } else {
                    requestBuilder.header(CACHE_CONTROL_HEADER, cacheControl.toString())
                }

                return@addInterceptor it.proceed(requestBuilder.build())
            }
            builder.cache(cache)
        }
        return builder.build()
    }

    /**
     * The getter builds a new interceptor on each access, so each client gets its own instance at
     * the current level.
     */
    private val loggingInterceptor: HttpLoggingInterceptor
        get() {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.level = if (bodyInterceptorEnabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Keep the auth token and the API key out of the logs
            httpLoggingInterceptor.redactHeader(AUTHORIZATION_HEADER)
            httpLoggingInterceptor.redactQueryParams(KEY_QUERY)
            return httpLoggingInterceptor
        }
}
