/*
 * Stand-in for the app's server and its image CDN, which are not part of this repository. It
 * serves, on 127.0.0.1, what WidgetApi, MugshotValidate and WidgetUpdates ask for:
 * - GET /v1/widget/android?quararixId=ID: the stored record <data>/quararix/ID.json when the
 *   Authorization header carries the bearer token the server was started with; 401 otherwise,
 *   404 for an unknown id.
 * - HEAD or GET of any other path: the file stored at that path under <data> (mugshots named by
 *   their hash, friend photos, reactivation backgrounds); 404 where none is stored.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.dalvotor.quararix.stubs.AppServerKt
 *   [-Dserver.port=8080] [-Dserver.token=sample-token] [-Dserver.data=stubs/data]
 */
package com.dalvotor.quararix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class AppServer(port: Int, private val token: String, private val data: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/v1/widget/android") {
            val id = exchange.requestURI.query?.split("&")
                ?.firstOrNull { it.startsWith("quararixId=") }?.substringAfter("=")
            return when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> exchange.reply(401)
                else -> exchange.reply(id?.let { stored("quararix/$it.json") }, "application/json")
            }
        }
        exchange.reply(stored(path.removePrefix("/")), "application/octet-stream")
    }

    /** The file at [relative] under the data folder, if it is stored there. */
    private fun stored(relative: String): File? =
        File(data, relative).canonicalFile.takeIf { it.isFile && it.path.startsWith(data.canonicalPath + File.separator) }

    private fun HttpExchange.reply(file: File?, type: String) {
        if (file == null) return reply(404)
        responseHeaders.add("Content-Type", type)
        if (requestMethod == "HEAD") {
            sendResponseHeaders(200, -1)
        } else {
            sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(responseBody) }
        }
    }

    private fun HttpExchange.reply(status: Int) = sendResponseHeaders(status, -1)

    override fun close() = server.stop(0)
}

fun main() {
    val server = AppServer(
        System.getProperty("server.port", "8080").toInt(),
        System.getProperty("server.token", "sample-token"),
        File(System.getProperty("server.data", "stubs/data")),
    )
    println("App server stand-in on ${server.url}")
}
