package com.calvotro.web_helper_kt

import android.content.ContextWrapper
import java.io.File
import okhttp3.Request

/**
 * Fetches a URL twice through the library's client: the second answer comes from the cache.
 * Usage: Example <url> [authToken] [apiKey]
 */
fun main(args: Array<String>) {
    // Cleared first so the first call always reaches the network, not a cache left by an earlier
    // run.
    val cacheDir = File("target/example-cache").apply { deleteRecursively() }
    // Stand-in for the app's Context: the library only asks it for the cache folder
    val context = object : ContextWrapper(null) {
        override fun getCacheDir() = cacheDir
    }
    val config = WebClientConfig.Builder()
        .baseUrl(args[0])
        .authToken(args.getOrElse(1) { "" })
        .apiKey(args.getOrElse(2) { "" })
        .build()
    val client = WebClientHelper.createOkHttpClientFromConfig(context, config)
    repeat(2) {
        client.newCall(Request.Builder().url(config.baseUrl).build()).execute().use {
            // The body is read fully so that the response can be stored before the second call.
            it.body?.string()
            // A null networkResponse means the cache answered alone.
            println("${it.code} from the ${if (it.networkResponse != null) "network" else "cache"}")
        }
    }
}
