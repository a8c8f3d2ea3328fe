// Local replacement of the site https://arcade.example/, which can't be had here (see README).
// It serves the files of a folder over HTTPS on 127.0.0.1:443, honours "Range: bytes=N-" with 206 and
// Content-Range (the updater resumes), and records each POST (the promo events). The run's JVM maps
// arcade.example to this machine (jdk.net.hosts.file) and trusts its certificate (javax.net.ssl.trustStore),
// both made by build-resources.sh; the key store is named by the system property site.keystore.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LocalSite(private val root: File, port: Int = 443) : Closeable {

    companion object {
        private val RANGE = Regex("^bytes=(\\d+)-$")

        fun sslContext(): SSLContext {
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12")
            File(System.getProperty("site.keystore")).inputStream().use { keys.load(it, password) }
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            factory.init(keys, password)
            return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        }
    }

    /** Each POST received, as "path body". */
    val posts = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = Executors.newCachedThreadPool { r -> Thread(r, "local-site").apply { isDaemon = true } }
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST") {
            posts += "$path " + exchange.requestBody.readBytes().decodeToString()
            println("site: POST ${posts.last()}")
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val file = File(root, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val length = file.length()
        val start = exchange.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
            ?.groupValues?.get(1)?.toLongOrNull()
        if (start != null && start >= length) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (start != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${length - 1}/$length")
        exchange.sendResponseHeaders(if (start != null) 206 else 200, length - (start ?: 0L))
        file.inputStream().use { input ->
            input.skip(start ?: 0L)
            input.copyTo(exchange.responseBody)
        }
    }

    override fun close() = server.stop(0)
}
